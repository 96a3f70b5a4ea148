/*
 * Drives the converter through MolConverterTest.run to write PNG, JPEG, BMP, PPM, SVG, PDF, EMF
 * and pov output into a temporary folder. Each file is then read back with ImageIO, or as text,
 * and its size, header bytes and pixels are checked. Pixel checks treat the top-left pixel as
 * background, count pixels of one colour, or compare two renderings pixel by pixel. Some tests
 * first write an input structure file (molfile, XYZ, MRV) and convert that instead of a SMILES
 * string.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Image output of the converter: valid files of the asked size, with the molecule drawn.
 */
class ImageFormatsTest {
    @TempDir
    Path dir;

    /**
     * Writes one SMILES in the given format to the same file name on each call. The exit code must
     * be 0, with stderr as the failure message, and the test fails if ImageIO cannot decode the
     * file.
     */
    BufferedImage draw(String fmt, String smiles) throws Exception {
        File f = dir.resolve("img").toFile();
        String[] r = MolConverterTest.run(null, fmt, "-o", f.getPath(), "-s", smiles);
        assertEquals("0", r[0], r[2]);
        BufferedImage img = ImageIO.read(f);
        assertTrue(img != null, "not an image: " + fmt);
        return img;
    }

    /** Number of pixels that differ from the corner pixel (the background). */
    static int inked(BufferedImage img) {
        // Pixel (0,0) stands for the background; a 300x200 image with 600 pixels of another colour
        // gives 600.
        int bg = img.getRGB(0, 0), n = 0;
        for (int y = 0; y < img.getHeight(); ++y)
            for (int x = 0; x < img.getWidth(); ++x)
                if (img.getRGB(x, y) != bg)
                    ++n;
        return n;
    }

    @Test
    void pngHasTheAskedSizeAndShowsTheMolecule() throws Exception {
        BufferedImage img = draw("png:w300,h200", "OC(=O)c1ccc(N)cc1");
        assertEquals(300, img.getWidth());
        assertEquals(200, img.getHeight());
        // More than 500 non-background pixels means bonds and labels were drawn, not an empty
        // canvas.
        assertTrue(inked(img) > 500);
    }

    @Test
    void backgroundOptionChangesThePicture() throws Exception {
        BufferedImage white = draw("png:w120,h90", "C[N+](C)(C)CC([O-])=O");
        BufferedImage yellow = draw("png:w120,h90,#ffff00", "C[N+](C)(C)CC([O-])=O");
        // The mask drops the alpha byte so only RGB is compared, e.g. opaque white 0xffffffff
        // becomes 0xffffff.
        assertEquals(0xffffff, white.getRGB(0, 0) & 0xffffff);
        assertEquals(0xffff00, yellow.getRGB(0, 0) & 0xffffff);
        assertNotEquals(inked(white), 0);
    }

    @Test
    void jpegAndBmpHaveTheAskedSizeAndShowTheMolecule() throws Exception {
        for (String fmt : new String[] {"jpeg:w200,h150,Q80", "msbmp:w200,h150"}) {
            BufferedImage img = draw(fmt, "c1ccccc1O");
            assertEquals(200, img.getWidth(), fmt);
            assertEquals(150, img.getHeight(), fmt);
            assertTrue(inked(img) > 300, fmt);
        }
    }

    /** Writes a vector format and returns the file's bytes as text. */
    String vector(String fmt) throws Exception {
        File f = dir.resolve("v").toFile();
        String[] r = MolConverterTest.run(null, fmt, "-o", f.getPath(), "-s", "c1ccccc1O");
        assertEquals("0", r[0], r[2]);
        // ISO-8859-1 maps each byte to the char of the same value, so charAt on the result reads
        // raw bytes of the binary EMF.
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }

    @Test
    void vectorFormatsHaveTheAskedSizeAndDrawing() throws Exception {
        String svg = vector("svg:w200,h150");
        assertTrue(svg.contains("<svg") && svg.contains("width=\"200\"") && svg.contains("height=\"150\""));
        assertTrue(svg.contains("<path") || svg.contains("<line"), "nothing drawn");
        String pdf = vector("pdf:w200,h150");
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/MediaBox [0.0000 0.0000 200.00 150.00]"));
        String emf = vector("emf:w200,h150");
        // The 16-bit little-endian values at byte offsets 16 and 20 are read low byte first, e.g.
        // bytes 0xC8 0x00 give 200.
        assertEquals(" EMF", emf.substring(40, 44));
        assertEquals(200, emf.charAt(16) | emf.charAt(17) << 8);
        assertEquals(150, emf.charAt(20) | emf.charAt(21) << 8);
        // Without -o the pov text goes to standard output, so the check reads r[1] instead of a
        // file.
        String pov = MolConverterTest.run(null, "pov", "-s", "c1ccccc1O")[1];
        assertTrue(pov.contains("camera") && pov.contains("sphere {"), pov);
    }

    @Test
    void ppmIsABinaryPixmap() throws Exception {
        File f = dir.resolve("a.ppm").toFile();
        String[] r = MolConverterTest.run(null, "ppm:w60,h40", "-o", f.getPath(), "-s", "CCO");
        assertEquals("0", r[0], r[2]);
        byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
        // A binary PPM starts with the magic P6 followed by width and height as text, so the first
        // 12 bytes hold P6 and 60 40.
        String head = new String(b, 0, 12);
        assertTrue(head.startsWith("P6"), head);
        assertTrue(head.contains("60 40"), head);
        // Three bytes per pixel: at least 60 * 40 * 3 = 7200 bytes of pixels, plus the header.
        assertTrue(b.length >= 60 * 40 * 3);
    }

    /** A carbon in a multiple group with the given repeat count, drawn as PNG. */
    BufferedImage multipleGroup(String count) throws Exception {
        // The count is part of the file name, so both calls in one test write separate files. The
        // molfile puts atom 1 alone in a MUL group, and its SMT line holds the repeat count.
        File mol = dir.resolve("mul" + count + ".mol").toFile();
        java.nio.file.Files.writeString(mol.toPath(), "\n  test\n\n"
            + "  2  1  0  0  0  0            999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.5400    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n"
            + "M  STY  1   1 MUL\nM  SAL   1  1   1\nM  SPA   1  1   1\nM  SMT   1 " + count + "\nM  END\n");
        File f = dir.resolve("mul" + count + ".png").toFile();
        String[] r = MolConverterTest.run(null, "png:w300,h200", mol.getPath(), "-o", f.getPath());
        assertEquals("0", r[0], r[2]);
        return ImageIO.read(f);
    }

    @Test
    void repeatCountOfAMultipleGroupIsDrawnAsDigits() throws Exception {
        BufferedImage three = multipleGroup("3"), eight = multipleGroup("8");
        // differ counts pixels that change between the two renderings; darkSquares counts 8x8
        // windows whose pixels are all pure black.
        int differ = 0, darkSquares = 0;
        for (int y = 0; y < three.getHeight(); ++y)
            for (int x = 0; x < three.getWidth(); ++x)
                if (three.getRGB(x, y) != eight.getRGB(x, y))
                    ++differ;
        for (int y = 0; y + 8 <= three.getHeight(); ++y)
            for (int x = 0; x + 8 <= three.getWidth(); ++x) {
                boolean dark = true;
                // k walks the 64 pixels of the window row by row: k % 8 is the column and k / 8
                // the row, so k = 9 is (x+1, y+1). The loop stops at the first pixel that is not
                // black.
                for (int k = 0; k < 64 && dark; ++k)
                    dark = (three.getRGB(x + k % 8, y + k / 8) & 0xffffff) == 0;
                if (dark)
                    ++darkSquares;
            }
        assertTrue(differ > 20, "the counts 3 and 8 look the same");
        assertEquals(0, darkSquares, "a filled box is painted");
    }

    @Test
    void threeDimensionalMoleculeIsDrawnInTheMiddle() throws Exception {
        File xyz = dir.resolve("methane.xyz").toFile();
        java.nio.file.Files.writeString(xyz.toPath(), "5\nmethane\nC 0 0 0\n"
            + "H 0.63 0.63 0.63\nH -0.63 -0.63 0.63\nH -0.63 0.63 -0.63\nH 0.63 -0.63 -0.63\n");
        File f = dir.resolve("methane.png").toFile();
        String[] r = MolConverterTest.run(null, "png:w300,h300", xyz.getPath(), "-o", f.getPath());
        assertEquals("0", r[0], r[2]);
        BufferedImage img = ImageIO.read(f);
        // left starts past the right edge and right before the left edge, so the first
        // non-background pixel sets both.
        int bg = img.getRGB(0, 0), left = img.getWidth(), right = -1;
        for (int y = 0; y < img.getHeight(); ++y)
            for (int x = 0; x < img.getWidth(); ++x)
                if (img.getRGB(x, y) != bg) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
        // A centred drawing has left + right close to the width, e.g. width 300 with ink from 100
        // to 196 gives |296 - 300| = 4, within the 8-pixel tolerance.
        assertTrue(Math.abs(left + right - img.getWidth()) <= 8, "drawn from x " + left + " to " + right);
    }

    @Test
    void bondSetColourLeavesTheAtomSetColour() throws Exception {
        File mrv = dir.resolve("sets.mrv").toFile();
        // mrvSetSeq gives the O and the N set number 1 and the C set number 0.
        java.nio.file.Files.writeString(mrv.toPath(), "<cml><MDocument><MChemicalStruct><molecule molID=\"m1\">"
            + "<atomArray atomID=\"a1 a2 a3\" elementType=\"O N C\" mrvSetSeq=\"1 1 0\" x2=\"0 1.54 3.08\" y2=\"0 0 0\"/>"
            + "<bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a2 a3\" order=\"1\"/></bondArray>"
            + "</molecule></MChemicalStruct></MDocument></cml>\n");
        File f = dir.resolve("sets.png").toFile();
        // The option asks for red on a1 and blue on b1. The test passes only if pure red pixels
        // remain, so the b1 colour must not replace the a1 colour on the atoms.
        String[] r = MolConverterTest.run(null, "png:w300,h200,setcolors:a1:#ff0000:b1:#0000ff", mrv.getPath(),
            "-o", f.getPath());
        assertEquals("0", r[0], r[2]);
        BufferedImage img = ImageIO.read(f);
        int red = 0;
        for (int y = 0; y < img.getHeight(); ++y)
            for (int x = 0; x < img.getWidth(); ++x)
                if ((img.getRGB(x, y) & 0xffffff) == 0xff0000)
                    ++red;
        assertTrue(red > 100, "the atoms of set 1 are not red");
    }
}
