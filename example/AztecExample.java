import com.fenrevik.aztec.Aztec;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.io.IOException;

/**
 * AztecExample shows an Aztec component for the text given as the first
 * argument in a window, turned by the angle given as an optional second
 * argument. Given a third argument ending in .svg or .eps, it also writes the
 * symbol into that file. It ends when the window is closed.
 */
public class AztecExample {

	/**
	 * This method starts the example.
	 *
	 * @param args
	 *            the text, then optionally the angle and the file to write
	 * @throws IOException
	 *             when the file cannot be written
	 */
	public static void main(String[] args) throws IOException {
		Aztec aztec = new Aztec();
		aztec.setDataToEncode(args[0]);
		if (args.length > 1) {
			aztec.setRotationAngle(Integer.parseInt(args[1]));
		}
		if (args.length > 2) {
			try (FileWriter out = new FileWriter(args[2])) {
				out.write(args[2].endsWith(".eps") ? aztec.createEPS() : aztec.createSVG());
			}
		}

		Frame frame = new Frame("Aztec");
		frame.add(aztec);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				frame.dispose();
			}
		});
		frame.pack();
		frame.setVisible(true);
	}
}
