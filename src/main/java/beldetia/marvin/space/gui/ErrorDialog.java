/*
 * Dialog that shows an error or warning through an embedded JOptionPane, with an optional panel of
 * detailed text and a button that opens a mail client with a prefilled report. The constructor
 * stores the messages, builds the controls in initGUI, packs, positions and shows itself, so
 * creating an instance is enough to display it. A non-null detailed message adds a Details button,
 * which toggles the text panel through setShowDetails. With the exit flag set, the message uses
 * the error icon and closing the dialog ends the JVM.
 */
package beldetia.marvin.space.gui;

import beldetia.edu.stanford.ejalbert.BrowserLauncher;
import beldetia.marvin.space.GraphicScene;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URLEncoder;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class ErrorDialog extends JDialog {
	
	/**
	 * System properties are read when the dialog is created and are only used in the report body.
	 */
	String jvendor=System.getProperty("java.vendor");
	String jver=System.getProperty("java.version");
	
	String osarch=System.getProperty("os.arch");
	String osname=System.getProperty("os.name");
	String osver=System.getProperty("os.version");	
	
	JScrollPane scrollPane=new JScrollPane();
	JPanel detailsPanel=new JPanel();
	
	JTextArea textArea=new JTextArea();
	
	JOptionPane optionPane=null;
	
	String title;
	String errorMessage;
	String detailedErrorMessage;
	
	boolean detailsAvailable=false;
	
	boolean detailsShown=false;
	
	Object[] options;
	
	JButton closeButton=new JButton("Ok");
	JButton detailsButton=new JButton("Details");
	JButton sendReportButton=new JButton("Send Report...");
	
	boolean exitonhide=false;
	Dimension normalSize;	
	
	/**
	 * Extra height allowed for the details panel when positioning; the constructor sets it to 0
	 * when there is no detailed message.
	 */
	int heightExtension=200;
	int widthExtension=600;
	
	public ErrorDialog(Component cc,String title, String errorMessage, String detailedErrorMessage,boolean exit) {
		super(getFrame(cc),title);
		exitonhide=exit;
		this.title=title;
		this.errorMessage=errorMessage;
		this.detailedErrorMessage=detailedErrorMessage;
		if(detailedErrorMessage!=null){
			detailsAvailable=true;
		}
		else{
			heightExtension=0;
		}
		initGUI();
		this.pack();
		
		normalSize=this.getSize();
		Dimension scrDim=Toolkit.getDefaultToolkit().getScreenSize();
		// The position is computed from the packed size plus heightExtension, each clamped to the
		// screen, but this size is never applied to the dialog.
		Dimension dim=new Dimension().getSize();
		dim.setSize(this.getSize().width,this.getSize().height+heightExtension);
		if(dim.height>scrDim.height){
			dim.height=scrDim.height;
		}
		if(dim.width>scrDim.width){
			dim.width=scrDim.width;
		}		
		this.setLocation((scrDim.width-dim.width)/2,(scrDim.height-dim.height)/2);
		// This replaces the screen-centred position with one centred on cc.
		this.setLocationRelativeTo(cc);
		
		this.setVisible(true);
		this.toFront();
	}
	
	/**
	 * Returns the nearest Frame ancestor of the component, or null when there is none; the Frame
	 * class is looked up once and cached in frameClass.
	 */
	public static Frame getFrame(Component parentComponent){
		return (Frame)SwingUtilities.getAncestorOfClass(frameClass == null ? (frameClass = classForName("java.awt.Frame")) : frameClass, parentComponent);
	}
	
	public void setErrorMessage(String errorMessage){
		this.errorMessage=errorMessage;
		// optionPane is created in initGUI, which the constructor calls, so this only works on a
		// constructed dialog.
		optionPane.setMessage(this.errorMessage);
	}
	public void setDetailedErrorMessage(String detailedMessage){
		this.detailedErrorMessage=detailedMessage;
		textArea.setText(detailedMessage);
	}
	private void initGUI() {
		
		this.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent we){
				exitDialog();
			}
		});
		detailsButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent event) {
					detailsButtonActionPerformed(event);
			}
		});
		sendReportButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent event) {
					try {
					sendReportAction();
					} catch (Exception e){
						JOptionPane.showMessageDialog(null, "Error sending report");
						e.printStackTrace();
					}
			}
		});
		closeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent event) {
					exitDialog();
			}
		});
		
		if(detailsAvailable){
			// The Details button is offered only when detailed text exists.
			options=new Object[]{closeButton,detailsButton,sendReportButton};			
		}
		else{
			options=new Object[]{closeButton,sendReportButton};		
		}
		
		textArea.setEditable(false);
		
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(false);
		
		
		textArea.setText(this.detailedErrorMessage);
		textArea.setSize(widthExtension,heightExtension);
		scrollPane=new JScrollPane(textArea);
		detailsPanel.setLayout(new BorderLayout());
		detailsPanel.add(scrollPane,BorderLayout.CENTER);
		
		
		int type;
		if(exitonhide){
			type=JOptionPane.ERROR_MESSAGE;
		}
		else{
			type=JOptionPane.WARNING_MESSAGE;
		}	
		// Because the JButtons are passed as options, the pane shows them in place of its own
		// buttons, and the listeners above handle every click.
		optionPane=new JOptionPane(errorMessage,type,JOptionPane.YES_NO_OPTION,null,options);
		
		this.getContentPane().setLayout(new BorderLayout());
		
		this.getContentPane().add(optionPane,BorderLayout.NORTH);
		
		
		
	}
	/**
	 * Used by the Ok button and the window close box; exit code 0 ends the whole program when the
	 * exit flag is set.
	 */
	final void exitDialog(){
		this.setVisible(false);
		this.dispose();
		if(exitonhide){
			System.exit(0);
		}
	}
	
	/**
	 * Adding or removing the panel in the CENTER slot and then calling pack grows or shrinks the
	 * dialog to fit.
	 */
	public void setShowDetails(boolean vis){	
		if(vis){
			this.getContentPane().add(detailsPanel,BorderLayout.CENTER);
			
			detailsShown=true;
		}
		else{
			this.getContentPane().remove(detailsPanel);
			detailsShown=false;
		}
		this.pack();
	}
	void detailsButtonActionPerformed(ActionEvent e){
		setShowDetails(!detailsShown);
	}
	private void sendReportAction() throws IOException{
		// The body is appended already percent-encoded by getBodyString.
		BrowserLauncher.openURL("mailto:bugreports@support.example?Subject=MarvinSpace%20Error%20Report&Body="+getBodyString());
	}
	private String getBodyString(){
		String s="";
		s=s+"MarvinSpace "+MSpace.version;
		s=s+"\nJVM: "+jvendor+" Java "+jver;
		s=s+"\nBrowser: "+getBrowserInfo();
		s=s+"\nOS: "+osarch+" "+osname+" "+osver+"\n";
		
		s=s+"\n"+GraphicScene.GLInfo+"\n";
		String header=s;
		
		s=s+detailedErrorMessage;
		// The report is cut to 1024 characters before encoding, so the encoded body can be longer
		// than that.
		if(s.length()>1024){
			s=s.substring(0, 1024);
		}
		try {
			// URLEncoder does form encoding and turns spaces into plus signs, so each plus is
			// replaced with %20; for example, "a b" becomes "a%20b".
			s=URLEncoder.encode(s,System.getProperty("file.encoding")).replace("+", "%20");
		} catch (Exception e){
			// fallback encodes only the header, without the details
			s=formatURL(header);
		}
		
		return s;
	}
	private String getBrowserInfo(){
		String s="";
		try {
			// Under a security manager these lookups can throw, in which case "n/a" is returned;
			// unset properties give the text "null".
			s=System.getProperty("browser");
			s=s+" "+System.getProperty("browser.version");
		} catch (SecurityException se){
			s="n/a";
			return s;
		}
		return s;
	}
	private String formatURL(String s){
		// Percent signs are escaped first so that the escapes added afterwards are not escaped
		// again; for example, "a b\n" becomes "a%20b%0D%0A".
		s=s.replaceAll("%", "%25");
		s=s.replaceAll(" ", "%20");
		s=s.replaceAll(",", "%2C");
		s=s.replaceAll(";", "%3B");
		s=s.replaceAll("<", "%3C");
		s=s.replaceAll(">", "%3E");
		s=s.replaceAll("\n", "%0D%0A");
		return s;
	}
	/**
	 * Turns a missing class into an unchecked NoClassDefFoundError so that getFrame needs no
	 * checked exception.
	 */
	static Class classForName(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
	
	static Class frameClass;

}
