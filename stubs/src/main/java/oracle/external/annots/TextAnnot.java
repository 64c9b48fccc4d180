// Stand-in for the annotation library's text box.
package oracle.external.annots;

public class TextAnnot extends ImagingBaseAnnot {

    /** Turns of the text, clockwise. */
    public enum TextRotationStops {
        ZERO(0), NINETY(90), ONE_EIGHTY(180), TWO_SEVENTY(270);

        private final int degrees;

        TextRotationStops(int degrees) {
            this.degrees = degrees;
        }

        public int getDegrees() {
            return degrees;
        }

        /** @throws IllegalArgumentException for an angle other than 0, 90, 180 or 270 */
        public static TextRotationStops valueOf(int degrees) {
            for (TextRotationStops stop : values()) {
                if (stop.degrees == degrees) {
                    return stop;
                }
            }
            throw new IllegalArgumentException("No text rotation of " + degrees + " degrees");
        }
    }

    private AnnotPoint startPoint;
    private AnnotPoint endPoint;
    private String textColor;
    private String textContent;
    private String borderColor;
    private TextRotationStops rotation = TextRotationStops.ZERO;
    private int fontHeight = 12;
    private String fontName = "Arial";

    public AnnotType getAnnnotType() {
        return AnnotType.TEXT;
    }

    public void validate() throws AnnotValidateException {
        super.validate();
        require(startPoint, "start point");
        require(endPoint, "end point");
        require(textContent, "text");
        require(rotation, "rotation");
    }

    public AnnotPoint getStartPoint() { return startPoint; }
    public void setStartPoint(AnnotPoint startPoint) { this.startPoint = startPoint; }
    public AnnotPoint getEndPoint() { return endPoint; }
    public void setEndPoint(AnnotPoint endPoint) { this.endPoint = endPoint; }
    public String getTextColor() { return textColor; }
    public void setTextColor(String textColor) { this.textColor = textColor; }
    public String getTextContent() { return textContent; }
    public void setTextContent(String textContent) { this.textContent = textContent; }
    public String getBorderColor() { return borderColor; }
    public void setBorderColor(String borderColor) { this.borderColor = borderColor; }
    public TextRotationStops getRotation() { return rotation; }
    public void setRotation(TextRotationStops rotation) { this.rotation = rotation; }
    public int getFontHeight() { return fontHeight; }
    public void setFontHeight(int fontHeight) { this.fontHeight = fontHeight; }
    public String getFontName() { return fontName; }
    public void setFontName(String fontName) { this.fontName = fontName; }
}
