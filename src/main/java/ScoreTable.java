import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The high-score table: ten rows, best first. It is kept in the HISCORES record as written by
 * toBytes: for each row its rank (short), its points (int) and its name (UTF).
 */
public final class ScoreTable {
	public short[] positions;
	public String[] names;
	public int[] points;

	public ScoreTable(String[] names, int[] points) {
		this.names = names;
		this.points = points;
		// Ranks start as 1 to n. insert never changes them.
		this.positions = new short[names.length];
		for (int i = 0; i < names.length; i++) {
			this.positions[i] = (short) (i + 1);
		}
	}

	public ScoreTable(byte[] data) {
		this(new String[10], new int[10]);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// Reading always covers ten rows. A short or empty record stops at the first failed
			// read, and the rows after it keep null names and 0 points.
			for (int i = 0; i < names.length; i++) {
				positions[i] = in.readShort();
				points[i] = in.readInt();
				names[i] = in.readUTF();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Puts the entry above the first row that it equals or beats; the rows below move down and the
	 * last one drops off. The ranks stay with their rows' places.
	 */
	public final void insert(String name, int score) {
		int row = 0;
		// The search stops at the first row the score equals, so a tie goes above the older entry.
		// For example, 55 inserted into 100, 90, ..., 10 lands at row 5 and 10 drops off.
		while (row < points.length && points[row] > score) {
			row++;
		}
		// A score below every row is not entered.
		if (row == points.length) {
			return;
		}
		System.arraycopy(points, row, points, row + 1, points.length - row - 1);
		System.arraycopy(names, row, names, row + 1, names.length - row - 1);
		points[row] = score;
		names[row] = name;
	}

	public final byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < names.length; i++) {
				out.writeShort(positions[i]);
				out.writeInt(points[i]);
				out.writeUTF(names[i]);
			}
		} catch (IOException e) {
		}
		return bytes.toByteArray();
	}
}
