/*
 * Builds SRTreeShower and RTreePanel without showing them on screen, after copyData has placed the
 * two shipped data files under ./test and created ./output. The tests check the text the panel
 * logs, the labels driven by its sliders, and that drawing does not depend on where the panel
 * stands.
 */
package gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.JButton;

import org.junit.Test;

import spatialindex.rtree.RTree;

/**
 * The window's panel, built without a screen in a project root holding the shipped data sets.
 */
public class WindowTest {
	/**
	 * Depth-first search in component order that returns the first JButton whose text matches
	 * exactly, or null when none matches.
	 */
	private static JButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && ((JButton) child).getText().equals(text))
				return (JButton) child;
			if (child instanceof Container && button((Container) child, text) != null)
				return button((Container) child, text);
		}
		return null;
	}

	private static void copyData() throws Exception {
		for (String data : new String[] { "test/debug_data/data", "test/NE/tmpData.dat" }) {
			new File(data).getParentFile().mkdirs();
			// Copies from the basedir into the same relative path under the working directory,
			// replacing earlier copies.
			Files.copy(Paths.get(System.getProperty("basedir"), data), Paths.get(data), StandardCopyOption.REPLACE_EXISTING);
		}
		new File("output").mkdirs();
	}

	@Test
	public void panelLogsTheRootAndLoadsNe() throws Exception {
		copyData();
		SRTreeShower panel = new SRTreeShower();
		// On construction the panel logs the root value, possibly negative, as its first line.
		assertTrue(SRTreeShower.textArea.getText().matches("(?s)root's entaValue:-?\\d+\n.*"));

		// A slider value of 30 must show "1000 " with its trailing space, and a capacity of 10
		// must show "10".
		SRTreeShower.dataNumSlider.setValue(30);
		assertEquals("1000 ", SRTreeShower.dataNumber.getText());
		SRTreeShower.capacityNumSlider.setValue(10);
		assertEquals("10", SRTreeShower.capacityNumber.getText());

		button(panel, "NE").doClick();
		// The NE load finishes after doClick returns, so the test polls for up to 20 s before
		// requiring the whole log to start with the loading line.
		long deadline = System.currentTimeMillis() + 20000;
		while (!SRTreeShower.textArea.getText().contains("root's entaValue:") && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertTrue(SRTreeShower.textArea.getText().matches("(?s)loading NE dataset \nroot's entaValue:-?\\d+\n.*"));
	}

	@Test
	public void treeIsDrawnWholeWhereverThePanelStands() throws Exception {
		copyData();
		RTreePanel panel = new RTreePanel(RTree.createRTree(new String[] { "./test/debug_data/data", "./output/drawn", "5", "intersection" }));
		int[][] pixels = new int[2][];
		for (int i = 0; i < 2; i++) {
			BufferedImage image = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
			// Painting the same tree at y = 0 and y = 40 into equal images must give identical
			// pixels.
			panel.setBounds(0, 40 * i, 600, 600);
			panel.paint(image.getGraphics());
			pixels[i] = image.getRGB(0, 0, 600, 600, null, 0, 600);
		}
		assertArrayEquals(pixels[0], pixels[1]);
	}
}
