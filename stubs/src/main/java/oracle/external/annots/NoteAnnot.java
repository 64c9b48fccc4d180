// Stand-in for the annotation library's sticky note: a numbered marker holding a text.
package oracle.external.annots;

public class NoteAnnot extends ImagingBaseAnnot {

    private AnnotPoint placementPoint;
    private int rotationValue;
    private String noteText;
    private int noteId;

    public AnnotType getAnnnotType() {
        return AnnotType.NOTE;
    }

    public void validate() throws AnnotValidateException {
        super.validate();
        require(placementPoint, "placement point");
        require(noteText, "note text");
    }

    public AnnotPoint getPlacementPoint() { return placementPoint; }
    public void setPlacementPoint(AnnotPoint placementPoint) { this.placementPoint = placementPoint; }
    public void setRotationValue(int rotationValue) { this.rotationValue = rotationValue; }
    public void setNoteText(String noteText) { this.noteText = noteText; }
    public int getNoteId() { return noteId; }
    public void setNoteId(int noteId) { this.noteId = noteId; }
}
