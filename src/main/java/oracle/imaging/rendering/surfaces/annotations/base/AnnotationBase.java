/*
 * Turns the annotations of an AnnotationSet into drawable objects and draws each one on a Java2D
 * graphics whose coordinates are page coordinates. generateAnnotationsFromManager wraps page
 * rotations in Rotation, whose draw does nothing, and every other annotation in this class. draw
 * chooses the drawing by the annotation's class and works on a copy of the graphics. The private
 * helpers share box and color.
 */
package oracle.imaging.rendering.surfaces.annotations.base;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import oracle.external.annots.AnnotPoint;
import oracle.external.annots.HighlightAnnot;
import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.LineAnnot;
import oracle.external.annots.NoteAnnot;
import oracle.external.annots.RedactAnnot;
import oracle.external.annots.RotationAnnot;
import oracle.external.annots.StampAnnot;
import oracle.external.annots.TextAnnot;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.rendering.annotation.RenderSession;
import oracle.imaging.rendering.surfaces.annotations.Rotation;

/**
 * Draws one annotation of an annotation set: redactions as opaque boxes, highlights as
 * see-through boxes, lines with their arrow heads, text boxes, stamps as their framed name and
 * notes as numbered markers. Colors are given as "#RRGGBB" or a number.
 */
public class AnnotationBase implements Annotation {

    protected final ImagingBaseAnnot annot;

    protected AnnotationBase(ImagingBaseAnnot annot) {
        this.annot = annot;
    }

    /**
     * @return a drawable annotation for each annotation of the set
     */
    public static List<Annotation> generateAnnotationsFromManager(RenderSession session, AnnotationSet annotations) {
        List<Annotation> result = new ArrayList<Annotation>();
        for (ImagingBaseAnnot a : annotations.getAnnotationList()) {
            // Keeps the set's order, so later annotations are drawn over earlier ones when the
            // list is drawn in order.
            result.add((a instanceof RotationAnnot) ? new Rotation((RotationAnnot)a) : new AnnotationBase(a));
        }
        return result;
    }

    public int getAssignedPageNumber() {
        return annot.getPageNumber();
    }

    public void draw(Graphics2D graphics) {
        // The copy takes every color, composite, stroke, font and rotation set below; the finally
        // block disposes of it even on the redaction's early return, so none of these reach the
        // caller.
        Graphics2D g = (Graphics2D)graphics.create();
        try {
            if (annot instanceof RedactAnnot) {
                // a redaction always hides what is under it
                g.setColor(color(annot.getColor(), Color.BLACK));
                g.fill(box(((RedactAnnot)annot).getStartPoint(), ((RedactAnnot)annot).getEndPoint()));
                // Returning here skips the composite set below, so opacity never applies to a
                // redaction.
                return;
            }
            // Opacity is read as a percent, clamped to 0..100 and scaled to an alpha, e.g. 40
            // gives 0.4 and 150 gives 1.0.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                                                      Math.max(0, Math.min(100, annot.getOpacity())) / 100f));
            // An annotation of none of the kinds below draws nothing.
            if (annot instanceof HighlightAnnot) {
                g.setColor(color(annot.getColor(), Color.YELLOW));
                g.fill(box(((HighlightAnnot)annot).getStartPoint(), ((HighlightAnnot)annot).getEndPoint()));
            } else if (annot instanceof LineAnnot) {
                drawLine(g, (LineAnnot)annot);
            } else if (annot instanceof TextAnnot) {
                drawText(g, (TextAnnot)annot);
            } else if (annot instanceof StampAnnot) {
                StampAnnot stamp = (StampAnnot)annot;
                g.setColor(color(annot.getColor(), Color.RED));
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
                // Stamps show their type's name in bold 28-point type at the placement point,
                // turned by the stamp's rotation and framed, since 2 is above drawLabel's frame
                // limit.
                drawLabel(g, stamp.getPlacementPoint(), stamp.getRotation().getDegrees(), stamp.getStampType().name(), 2f);
            } else if (annot instanceof NoteAnnot) {
                NoteAnnot note = (NoteAnnot)annot;
                float x = note.getPlacementPoint().getX();
                float y = note.getPlacementPoint().getY();
                g.setColor(color(annot.getColor(), Color.YELLOW));
                // A 24-unit square centered on the placement point, e.g. (100, 50) covers 88..112
                // by 38..62.
                g.fill(new Rectangle2D.Float(x - 12, y - 12, 24, 24));
                g.setColor(Color.BLACK);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
                // Frame width 1 draws no frame, so a note is just its square and its id.
                drawLabel(g, note.getPlacementPoint(), 0, String.valueOf(note.getNoteId()), 1f);
            }
        } finally {
            g.dispose();
        }
    }

    private static void drawLine(Graphics2D g, LineAnnot line) {
        float weight = line.getLineWeight();
        float x1 = line.getStartPoint().getX();
        float y1 = line.getStartPoint().getY();
        float x2 = line.getEndPoint().getX();
        float y2 = line.getEndPoint().getY();
        g.setColor(color(line.getColor(), Color.BLACK));
        g.setStroke(new BasicStroke(weight, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(new java.awt.geom.Line2D.Float(x1, y1, x2, y2));
        LineAnnot.ArrowType arrows = line.getArrowType();
        // END puts the head at the end point and START at the start point; BOTH draws both.
        if (LineAnnot.ArrowType.END == arrows || LineAnnot.ArrowType.BOTH == arrows) {
            drawArrowHead(g, x1, y1, x2, y2, weight);
        }
        if (LineAnnot.ArrowType.START == arrows || LineAnnot.ArrowType.BOTH == arrows) {
            drawArrowHead(g, x2, y2, x1, y1, weight);
        }
    }

    /** A filled arrow head at (toX, toY) pointing away from (fromX, fromY). */
    private static void drawArrowHead(Graphics2D g, float fromX, float fromY, float toX, float toY, float weight) {
        double angle = Math.atan2(toY - fromY, toX - fromX);
        // The head grows with the line, e.g. weight 2 gives 14 units from the tip to the back
        // corners.
        double size = 6 + 4 * weight;
        Polygon head = new Polygon();
        head.addPoint(Math.round(toX), Math.round(toY));
        // The back corners lie 30 degrees to either side of the line behind the tip; from (0,0) to
        // (10,0) at size 14 they round to (-2,7) and (-2,-7).
        head.addPoint((int)Math.round(toX - size * Math.cos(angle - Math.PI / 6)), (int)Math.round(toY - size * Math.sin(angle - Math.PI / 6)));
        head.addPoint((int)Math.round(toX - size * Math.cos(angle + Math.PI / 6)), (int)Math.round(toY - size * Math.sin(angle + Math.PI / 6)));
        g.fill(head);
    }

    private static void drawText(Graphics2D g, TextAnnot text) {
        Rectangle2D box = box(text.getStartPoint(), text.getEndPoint());
        // Background and border are drawn only when their colors are set, so a text box may be
        // bare text.
        if (null != text.getColor()) {
            g.setColor(color(text.getColor(), Color.WHITE));
            g.fill(box);
        }
        if (null != text.getBorderColor()) {
            g.setColor(color(text.getBorderColor(), Color.BLACK));
            g.draw(box);
        }
        g.setColor(color(text.getTextColor(), Color.BLACK));
        // Font height is kept at least 1, so a zero or negative height still gives a usable font.
        g.setFont(new Font(null == text.getFontName() ? Font.SANS_SERIF : text.getFontName(), Font.PLAIN,
                           Math.max(1, text.getFontHeight())));
        // The box was drawn before this turn, so only the text turns, about the box's center.
        g.rotate(Math.toRadians(text.getRotation().getDegrees()), box.getCenterX(), box.getCenterY());
        FontMetrics fm = g.getFontMetrics();
        // a turned text runs along the box's other side
        boolean turned = text.getRotation().getDegrees() % 180 != 0;
        // E.g. a 100 by 40 box centered at (50,20) and turned 90 degrees starts its text at left
        // 30, top -30 in the turned coordinates.
        double left = box.getCenterX() - (turned ? box.getHeight() : box.getWidth()) / 2;
        double top = box.getCenterY() - (turned ? box.getWidth() : box.getHeight()) / 2;
        float y = (float)top + fm.getAscent();
        // Each newline starts a row one font height lower, 2 units in from the left edge; rows are
        // not wrapped to the box.
        for (String row : text.getTextContent().split("\n")) {
            g.drawString(row, (float)left + 2, y);
            y += fm.getHeight();
        }
    }

    /** Draws a text centered on a point, turned clockwise, with a frame of the given width. */
    private static void drawLabel(Graphics2D g, AnnotPoint center, int degrees, String label, float frame) {
        g.rotate(Math.toRadians(degrees), center.getX(), center.getY());
        FontMetrics fm = g.getFontMetrics();
        float w = fm.stringWidth(label);
        float x = center.getX() - w / 2;
        // Adding half of ascent minus descent to the center's y puts the middle of the glyphs on
        // the point.
        float y = center.getY() + (fm.getAscent() - fm.getDescent()) / 2f;
        g.drawString(label, x, y);
        if (frame > 1f) {
            g.setStroke(new BasicStroke(frame));
            g.draw(new Rectangle2D.Float(x - 6, center.getY() - fm.getAscent() / 2f - 6, w + 12, fm.getAscent() + 12));
        }
    }

    private static Rectangle2D box(AnnotPoint start, AnnotPoint end) {
        float x = Math.min(start.getX(), end.getX());
        float y = Math.min(start.getY(), end.getY());
        // Points may come in any order, e.g. start (30,10) and end (10,40) give x 10, y 10, width
        // 20, height 30.
        return new Rectangle2D.Float(x, y, Math.abs(end.getX() - start.getX()), Math.abs(end.getY() - start.getY()));
    }

    private static Color color(String value, Color fallback) {
        if (null == value || value.trim().isEmpty()) {
            return fallback;
        }
        try {
            // Color.decode reads "#RRGGBB", "0x" hex or decimal; a blank or unreadable value such
            // as "red" gives the fallback.
            return Color.decode(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
