package jp.co.valrozo.trepwin.dc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import jp.co.valrozo.trepwin.Gui;

/** The drawing demos and text measurement, through the drawing stand-in. */
@Timeout(60)
class DcMainsTest extends Gui {

	/** The font file and the image are absent: both are reported, and the drawing is shown in the frame. */
	@Test
	void dcSampleShowsItsDrawing() throws Exception {
		String out = stdout(() -> DCSample.main(new String[0]));
		assertTrue(out.contains("aida_fnt.ttf") && out.contains("idbo.img"), out);
		SampleFrame f = window(SampleFrame.class);
		BufferedImage im = (BufferedImage)f.im;
		assertEquals(1, im.getRaster().getSample(20, 220, 0), "the line");
		assertEquals(1, im.getRaster().getSample(50, 300, 0), "the rectangle");
		assertEquals(0, im.getRaster().getSample(600, 20, 0), "paper");
		f.dispose();
	}

	/** Japanese text reaches the drawing side in the Windows code page: 点 is one full-width cell. */
	@Test
	void japaneseTextIsMeasuredAsWritten() {
		DeviceContext dc = new DeviceContext(200, 100);
		dc.setFont(dc.createFont(new SimpleFont("IPAGothic", 0, 20)));
		assertEquals(20, dc.getTextSize("点").width);
		dc.deleteDC();
	}

	/** "Hello" is measured, drawn and printed as rows of bits. */
	@Test
	void deviceContextPrintsHello() throws Exception {
		String out = stdout(() -> DeviceContext.main(new String[0]));
		assertTrue(out.startsWith("Hello:TextSize:"), out);
		assertTrue(out.contains("\n01"), out);
	}
}
