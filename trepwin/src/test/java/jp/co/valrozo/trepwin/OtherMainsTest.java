package jp.co.valrozo.trepwin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import jp.co.valrozo.trepwin.component.MultiTextButton;
import jp.co.valrozo.trepwin.component.VLabel;

/** The programs with their own main, started as a user starts them. */
@Timeout(60)
class OtherMainsTest extends Gui {

	/** The launcher is looked for as tltwin on the PATH (bin/ of the working folder is on it, see the pom). */
	@Test
	void oldLauncherStartsTheLauncherOnThePath() throws Exception {
		File exe = new File("bin/tltwin");
		exe.getParentFile().mkdirs();
		exe.delete();
		assertFalse(OldLauncher.searchLauncher());
		Files.write(exe.toPath(), "#!/bin/sh\nsleep 1\n".getBytes());
		exe.setExecutable(true);
		assertTrue(OldLauncher.searchLauncher());
		assertTrue(OldLauncher.startLauncher());
		Files.write(exe.toPath(), "#!/nonexistent/sh\n".getBytes());
		assertFalse(OldLauncher.startLauncher(), "起動失敗");
	}

	/** SINGLE and 印刷 without the dialog: the named rows printed one by one, only the failed one listed. */
	@Test
	void pdfManagerPrintsEachRowAndListsTheFailure() throws Exception {
		File pdf = new File("manager.pdf"), png = new File(System.getProperty("trepwin.print.dir"), "manager-1.png");
		Files.write(pdf.toPath(), SampleData.pdf("Manager"));
		png.delete();
		edt(() -> PDFManager.main(new String[0]));
		List<JTextField> rows = new ArrayList<JTextField>();
		Window f = SwingUtilities.getWindowAncestor(find(JTextField.class, null));
		collect(f, JTextField.class, rows);
		edt(() -> {
			rows.get(0).setText(pdf.getPath());
			rows.get(1).setText("pw");
			rows.get(4).setText("missing.pdf");
			find(AbstractButton.class, "SINGLE").doClick();
		});
		SwingUtilities.invokeLater(find(AbstractButton.class, "印刷")::doClick);
		JDialog d = (JDialog)SwingUtilities.getWindowAncestor(find(JOptionPane.class, null));
		assertEquals("印刷失敗\nmissing.pdf\n", ((JOptionPane)d.getContentPane().getComponent(0)).getMessage());
		assertTrue(png.isFile());
		edt(() -> { d.dispose(); f.dispose(); });
	}

	/** Without footer.txt or a user name, OK gives no footer; a typed footer is returned and kept in footer.txt. */
	@Test
	void getFooterKeepsATypedFooter() throws Exception {
		new File("footer.txt").delete();
		assertNull(footer(null));
		assertEquals("山田", footer("山田"));
		assertEquals("山田", Files.readAllLines(new File("footer.txt").toPath()).get(0));
		new File("footer.txt").delete();
	}

	static String footer(String typed) throws Exception {
		GetFooter[] g = new GetFooter[1];
		Thread t = new Thread(() -> g[0] = new GetFooter());
		t.start();
		GetFooter d = (GetFooter)SwingUtilities.getWindowAncestor(find(AbstractButton.class, "クリア"));
		edt(() -> {
			if (typed != null) d.candidate.setSelectedItem(typed);
			find(AbstractButton.class, "OK").doClick();
		});
		t.join(10000);
		return g[0].getFooterStr();
	}

	/** The demo button draws its two lines one above the other. */
	@Test
	void multiTextButtonShowsTwoLines() throws Exception {
		edt(() -> MultiTextButton.main(new String[0]));
		int[] box = ink(find(MultiTextButton.class, null));
		assertTrue(box[3] - box[1] > 20, "two lines of text");
		SwingUtilities.getWindowAncestor(find(MultiTextButton.class, null)).dispose();
	}

	/** The demo label stacks ジャンプ top to bottom. */
	@Test
	void vLabelShowsItsTextVertically() throws Exception {
		edt(() -> VLabel.main(new String[0]));
		int[] box = ink(find(VLabel.class, null));
		assertTrue(box[3] - box[1] > 3 * (box[2] - box[0]), "taller than wide");
		SwingUtilities.getWindowAncestor(find(VLabel.class, null)).dispose();
	}

	/** The box {x0, y0, x1, y1} of the dark pixels the component paints, 3 pixels in from its edges. */
	static int[] ink(Component c) throws Exception {
		BufferedImage img = image(c);
		int[] b = {img.getWidth(), img.getHeight(), 0, 0};
		for (int y = 3; y < img.getHeight() - 3; y++)
			for (int x = 3; x < img.getWidth() - 3; x++)
				if ((img.getRGB(x, y) & 0xff) < 64) b = new int[] {Math.min(b[0], x), Math.min(b[1], y), Math.max(b[2], x), Math.max(b[3], y)};
		return b;
	}
}
