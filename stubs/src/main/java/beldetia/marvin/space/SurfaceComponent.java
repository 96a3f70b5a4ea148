package beldetia.marvin.space;

import java.awt.Color;

/**
 * Stand-in for the 3D scene engine's triangle-mesh component. Holds the mesh made by
 * grid.MarchingCubes (vertices, unit normals, triangles as vertex index triples), the vertex
 * colours (bytes 0..127 per channel), the draw type and the clip box; GraphicScene paints it.
 */
public class SurfaceComponent extends GraphicComponent {
    public static final int DOT = 0, MESH = 1, SOLID = 2, TRANSPARENT = 3;
    private static final String[] DRAW_TYPES = {"Dot", "Mesh", "Solid", "Transparent"};

    private float[] vertices;
    private float[] normals;
    private int[] triangles;
    private byte[] vertexColors;
    private boolean colored = false;
    private Color color = new Color(0.75f, 0.75f, 0.8f);
    private int drawType = SOLID;
    private boolean clipped = false;
    private byte[] exclusiveColor;
    private boolean exclusiveDrawing = false;

    public SurfaceComponent(float[] vertices, float[] normals, int[] triangles) {
        this.vertices = vertices;
        this.normals = normals;
        this.triangles = triangles;
        for (int i = 0; i < vertices.length; i += 3)
            boundingBox.add(vertices[i], vertices[i + 1], vertices[i + 2]);
    }

    public float[] getVertices() {
        return vertices;
    }

    public float[] getNormals() {
        return normals;
    }

    public int[] getTriangles() {
        return triangles;
    }

    public int getVertexCount() {
        return vertices.length / 3;
    }

    public byte[] getVertexColors() {
        return vertexColors;
    }

    public void setVertexColors(byte[] c) {
        vertexColors = c;
    }

    /** Whether the vertex colours are used; otherwise the surface has its one colour. */
    public void coloring(boolean b) {
        colored = b;
    }

    public boolean isColored() {
        return colored && vertexColors != null;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        color = c;
    }

    /** The surface colour as bytes 0..127. */
    public byte[] getByteColor() {
        return new byte[] {(byte) (color.getRed() / 2), (byte) (color.getGreen() / 2), (byte) (color.getBlue() / 2)};
    }

    public void setDrawType(String type) {
        for (int i = 0; i < DRAW_TYPES.length; i++)
            if (DRAW_TYPES[i].equalsIgnoreCase(type))
                drawType = i;
    }

    public int getDrawType() {
        return drawType;
    }

    public boolean hasTransparentPart() {
        return drawType == TRANSPARENT;
    }

    public void drawTransparentPart() {
    }

    /** From now on only the part inside box (a copy, kept as this surface's bounding box) is shown. */
    public void clipSurface(BoundingBox box) {
        boundingBox = new BoundingBox(box);
        clipped = true;
    }

    public boolean isClipped() {
        return clipped;
    }

    /** The colour that exclusive drawing leaves out (the palette's neutral middle). */
    public void setExclusiveColor(byte[] c) {
        exclusiveColor = c;
    }

    public void setExclusiveDrawing(boolean b) {
        exclusiveDrawing = b;
    }

    /** Whether exclusive drawing hides vertex v (it has exactly the exclusive colour). */
    public boolean isExcluded(int v) {
        return exclusiveDrawing && exclusiveColor != null && isColored()
            && vertexColors[3 * v] == exclusiveColor[0] && vertexColors[3 * v + 1] == exclusiveColor[1]
            && vertexColors[3 * v + 2] == exclusiveColor[2];
    }
}
