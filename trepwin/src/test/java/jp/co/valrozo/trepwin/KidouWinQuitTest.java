/*
 * Checks that logs survive a restart across two JVMs. The test installs tate and runs this class's
 * main in a child JVM on the same classpath. That child opens the subject, types 12 into PageWin
 * and quits. The parent then requires exit 0 and both .usr files, starts the program in-process
 * and expects the subject selected and page 12 restored.
 */
package jp.co.valrozo.trepwin;

import static jp.co.valrozo.trepwin.KidouWinTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Quit saves the logs; the next start (this JVM) shows what the first one (its own JVM) left. */
class KidouWinQuitTest {

	@Test
	void quitSavesLogsAndNextStartRestoresThem() throws Exception {
		clean(dir);
		SampleData.write(dir);
		TrepLog.successInstall(install(new File(dir, "datasrc/tate.twd").getPath()));
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Djava.library.path=" + System.getProperty("java.library.path"), "-Dfile.encoding=UTF-8",
			"-cp", System.getProperty("java.class.path"), KidouWinQuitTest.class.getName());
		Process p = pb.redirectErrorStream(true).redirectOutput(new File(dir, "first.log")).start();
		// waitFor returns false if the child is still running after 60 seconds.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertTrue(new File(dir, "treplog.usr").isFile());
		assertTrue(new File(dir, "tate/tate.usr").isFile());
		Main.main(new String[0]);
		KidouWin w = window(KidouWin.class);
		assertEquals("サンプル国語", w.subjectList.getSelectedValue());
		click(w, "学習開始");
		assertEquals("12", window(PageWin.class).ct1.getText());
		clean(dir);
	}

	/** The first session: open the subject, type a page, quit. */
	public static void main(String[] args) throws Exception {
		try {
			Main.main(args);
			KidouWin w = window(KidouWin.class);
			select(w.subjectList, 0);
			click(w, "学習開始");
			PageWin p = window(PageWin.class);
			p.ct1.setText("12");
			click(p, "終了／ESC");
			// The finally always exits with 1, so the required exit 0 can only come from the
			// program ending the JVM during this sleep.
			Thread.sleep(30000);
		} finally {
			System.exit(1);
		}
	}
}
