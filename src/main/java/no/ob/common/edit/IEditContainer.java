package no.ob.common.edit;

/**
 * The activity hosting an ObEditText: it picks a referenced file (getRefFile, the type being the
 * request code, 70 attachment, 71 picture) and hands a picked file back to the editor (setRefFile,
 * false when the file is refused).
 */
public interface IEditContainer {
	public void getRefFile(String filename, int type);

	public boolean setRefFile(String filename, int type);
}
