/*
 * Builds secured RTrees over spatial datasets and either shows them in a Swing window or runs them
 * headless from the command line. Every path uses the shared static rtree. createRTree or
 * RTree.createRTree builds it, a SecurityTree is computed over it, and queryRTree runs
 * intersection queries through a SecurityVisitor to get a VO. The GUI path starts the query server
 * on port 9999 from the constructor. Headless modes load a stored tree and then serve, benchmark
 * or run experiments. printLog sends messages to stdout, a startup buffer or the text area,
 * depending on NO_GUI and on whether the text area exists yet.
 */
package gui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import spatialindex.core.Point;
import spatialindex.core.Region;
import spatialindex.core.VOErrorException;
import spatialindex.io.DiskStorageManager;
import spatialindex.io.IBuffer;
import spatialindex.io.IStorageManager;
import spatialindex.io.RandomEvictionsBuffer;
import spatialindex.rtree.RTree;
import spatialindex.rtree.SecurityTree;
import spatialindex.rtree.SecurityVisitor;
import spatialindex.rtree.VO;
import spatialindex.setting.PropertySet;

import utility.SecurityUtility;

/**
 * 
 * Graphical demo of the secured RTree. The data objects are indexed by an
 * RTree and a SecurityTree computes their entaValues. Two parts: upper part
 * is the variable setting panel, i.e., data num and capacity of RTree node;
 * lower part is the log output.
 */

public class SRTreeShower extends JPanel implements ItemListener, ActionListener, ChangeListener {
	/**
	 * Numbers each tree's output path (./output/tree1, tree2 and so on), so every build writes to
	 * a fresh location.
	 */
	int treeNumber = 0;
	private static final long serialVersionUID = 1L;
	protected JCheckBox logScrollLockButton;
	protected static JTextArea textArea;
	protected static JSlider dataNumSlider;
	protected static JLabel dataNumber;
	protected static JSlider capacityNumSlider;
	protected static JLabel capacityNumber;
	/**
	 * Holds log lines written before the text area exists. The constructor moves them into the
	 * area and sets this to null, which makes printLog append directly from then on.
	 */
	private static String bufferLog = "";
	private JButton generateRandomDataButton;
	private JButton loadNEButton;
	private final JScrollPane scrollPane;
	/**
	 * When true, printLog moves the caret to the end after each append, so the log follows new
	 * lines.
	 */
	private static boolean scrollLock = false;
	private static RTree rtree;
	private static RTreePanel rtreePanel;
	/**
	 * Set only by the headless serving modes. It sends printLog output to stdout and stops
	 * queryRTree from repainting rtreePanel, which is never created there.
	 */
	private static boolean NO_GUI = false;

	/**
	 * 
	 * @param args:
	 *            if parameter is blank, i.e., run without parameter, then it
	 *            will run with GUI
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		// With no arguments the GUI is built on the Swing event thread; any argument selects a
		// headless mode. build_ne, build_ra and build_ca also read args[1], the node capacity.
		if (args.length == 0) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					createAndShowGUI();
				}
			});
		} else {
			// Each build_* mode builds a new tree from a data file with the capacity from args[1]
			// and the intersection option, computes its SecurityTree and writes it under ./output.
			if (args[0].compareTo("build_ne") == 0) {
				System.out.println("building SRTree");
				rtree = RTree.createRTree(new String[] { "./test/NE/tmpData.dat", "./output/ne", args[1],
						"intersection" });
				SecurityTree srtree = new SecurityTree(rtree);
				System.out.println("saving SRTree");
				srtree.writeToFile("./output/ne");
			} else if (args[0].compareTo("build_ra") == 0) {
				System.out.println("building SRTree");
				rtree = RTree.createRTree(new String[] { "./test/ra/ra.dat", "./output/ra", args[1], "intersection" });
				SecurityTree srtree = new SecurityTree(rtree);
				System.out.println("saving SRTree");
				srtree.writeToFile("./output/ra");
			} else if (args[0].compareTo("build_ca") == 0) {
				rtree = RTree.createRTree(new String[] { "./test/car/ca.dat", "./output/ca", args[1], "intersection" });
				System.out.println("building SRTree");
				SecurityTree srtree = new SecurityTree(rtree);
				System.out.println("saving SRTree");
				srtree.writeToFile("./output/ca");
			} else if (args[0].compareTo("build_ca_srtree") == 0) {
				// Unlike the other build modes, this one opens the tree already stored at
				// ./dataset/CA/ca instead of building it from raw data. It reads through a disk
				// storage manager behind a buffer of size 10, with index identifier 1.
				String localRtreeFilePath = "./dataset/CA/ca";
				PropertySet ps = new PropertySet();
				ps.setProperty("FileName", localRtreeFilePath);
				IStorageManager diskfile = new DiskStorageManager(ps);
				IBuffer file = new RandomEvictionsBuffer(diskfile, 10, false);
				PropertySet ps2 = new PropertySet();
				Integer i = new Integer(1);
				ps2.setProperty("IndexIdentifier", i);
				rtree = new RTree(ps2, file);

				System.out.println("building SRTree");
				SecurityTree srtree = new SecurityTree(rtree);
				System.out.println("saving SRTree");
				srtree.writeToFile("./output/ca");
			} else {
				NO_GUI = true; // if server is run, we don't need GUI anymore
				String localRtreeFilePath = "./dataset/NE/ne";
				if (args[0].compareTo("ca") == 0) {
					localRtreeFilePath = "./dataset/CA/ca";
				} else if (args[0].compareTo("ra") == 0) {
					localRtreeFilePath = "./dataset/RA/ra";
				}
				PropertySet ps = new PropertySet();
				ps.setProperty("FileName", localRtreeFilePath);
				IStorageManager diskfile = new DiskStorageManager(ps);
				IBuffer file = new RandomEvictionsBuffer(diskfile, 10, false);
				PropertySet ps2 = new PropertySet();
				Integer i = new Integer(1);
				ps2.setProperty("IndexIdentifier", i);
				rtree = new RTree(ps2, file);
				// Computes the SecurityTree for the loaded tree with the dataset path. The object
				// is not assigned; only rtree is used afterwards.
				new SecurityTree(rtree, localRtreeFilePath);

				// Without a second word the stored tree is served.
				String mode = args.length > 1 ? args[1] : "server";
				if (mode.compareTo("benchmark") == 0) {
					SRTreeVOBenchmarker.run(false);
				} else if (mode.compareTo("benchmark-endless") == 0) {
					SRTreeVOBenchmarker.run(true);
				} else if (mode.compareTo("exp") == 0) {
					doExperiment();
				} else if (mode.compareTo("update") == 0) {
					doUpdateExperiment();
				} else {
					// Listens on port 9999, the same port the GUI constructor uses.
					SRTreeServer server = new SRTreeServer(9999);

					server.start();
				}
			}
		}
	}

	/**
	 * For each movement file, reads a serialized list of points and times inserting and then
	 * deleting each one under the same id, so the operation count is twice the list size.
	 * SecurityUtility's counter is reset before each file and printed after it. A failure in one
	 * file prints its stack trace and moves on to the next file.
	 */
	private static void doUpdateExperiment() {
		String inputFileName[] = { "./movement/0.03.dat", "./movement/5.0E-5.dat", "./movement/1.0E-4.dat",
				"./movement/5.0E-4.dat", "./movement/0.0010.dat", "./movement/0.0050.dat", "./movement/0.01.dat",
				"./movement/0.05.dat", "./movement/0.1.dat", "./movement/0.5.dat", "./movement/1.0.dat" };
		for (int i = 0; i < inputFileName.length; i++) {
			try {
				String fileName = inputFileName[i];
				FileInputStream fis = new FileInputStream(fileName);
				ObjectInputStream ois = new ObjectInputStream(fis);
				ArrayList<Point> pointList = (ArrayList<Point>) ois.readObject();
				ois.close();
				System.out.println("update file:" + fileName + ", operations:" + pointList.size() * 2);
				SecurityUtility.resetCount();
				long startTime = System.currentTimeMillis();
				int counter = 0;
				for (Point p : pointList) {
					rtree.insertData(new byte[0], p, counter, true);
					rtree.deleteData(p, counter, true);
					counter++;
					// Prints a progress dot every 100 points.
					if (counter % 100 == 0)
						System.out.print(".");
				}
				long totalTime = System.currentTimeMillis() - startTime;
				System.out.println("\nSecurityUtility.count:" + SecurityUtility.getCount());

				System.out.println("time used:" + totalTime + "ms");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs square window queries with lower-left corners on a grid from 0.1 towards 0.7 in steps
	 * of 0.06. Sizes start at 0.0003125 and double while at most 0.04. For each size it prints
	 * averages of hits, VO size, VO build time and VO verification time.
	 */
	private static void doExperiment() {
		System.out.println("server: start experiment");
		double width = 0.0003125d, height = 0.0003125d;
		while (width <= 0.04) {
			System.out.println("start testing at width=" + width + ", height=" + height);
			int totalVOSize = 0;
			int totalBuildVOTime = 0;
			int totalVerifyVOTime = 0;
			int totalDataHits = 0;
			int count = 0;
			for (double i = 0.1; i < 0.7; i += 0.06) {
				for (double j = 0.1; j < 0.7; j += 0.06) {

					Region query = new Region(new double[] { i, j }, new double[] { i + width, j + height });
					SecurityUtility.resetCount();
					long start = System.currentTimeMillis();
					// Build time covers only the query that produces the VO; verification by
					// computeRootEnta is timed separately below.
					VO vo = queryRTree(query);
					long end = System.currentTimeMillis();
					long totalCpuTime = end - start;
					totalBuildVOTime += totalCpuTime;
					try {
						start = System.currentTimeMillis();
						vo.computeRootEnta(query);
						end = System.currentTimeMillis();
						totalCpuTime = end - start;
						totalVerifyVOTime += totalCpuTime;
					} catch (VOErrorException e) {
						e.printStackTrace();
					}
					count++;
					totalVOSize += vo.getExistVOContentAsBytes().length;
					totalDataHits += vo.getHits();
					System.out.print(".");
				}
			}
			// Totals are divided by a fixed 100 with integer division, so averages are truncated;
			// for example, 12345 total bytes prints as 123.
			System.out.println("\navg hits:" + totalDataHits / 100 + ", avg VO size:" + totalVOSize / 100
					+ ", avg VO build time:" + totalBuildVOTime / 100 + ", avg VO verify time:"
					+ totalVerifyVOTime / 100);
			width *= 2;
			height *= 2;
		}
		System.out.println("server: experiment terminated");
	}

	/**
	 * The first part: control panel for setting parameters The second part:
	 * result output panel
	 */
	public SRTreeShower() {
		// GridBagConstraints.REMAINDER puts each added component on its own row: controls, then
		// tree panel, then log.
		super(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;

		c.fill = GridBagConstraints.HORIZONTAL;
		add(createControlPanel(), c);

		c.fill = GridBagConstraints.VERTICAL;
		c.weightx = 1.0;
		c.weighty = 1.0;

		// This first tree, from debug data with capacity 5, is built before textArea exists. The
		// root entaValue that createRTree logs therefore lands in bufferLog and is copied into the
		// area just below.
		rtree = createRTree(
				new String[] { "./test/debug_data/data", "./output/tree" + (++treeNumber), "5", "intersection" });
		add(rtreePanel = new RTreePanel(rtree));

		textArea = new JTextArea(8, 40);
		textArea.setText(bufferLog);
		// Setting the buffer to null makes later printLog calls append straight to textArea.
		bufferLog = null;
		textArea.setEditable(false);

		scrollPane = new JScrollPane(textArea);
		add(scrollPane, c);

		// The GUI also starts the query server on port 9999 alongside the window.
		SRTreeServer server = new SRTreeServer(9999);

		server.start();
	}

	/**
	 * Action listener for buttons in control panel
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// Both buttons clear the log and rebuild on a new thread, so dataset generation and tree
		// building stay off the event thread. The new tree replaces the static rtree and is handed
		// to the panel.
		if (source == generateRandomDataButton) {
			textArea.setText("");
			new Thread(new Runnable() {
				@Override
				public void run() {
					printLog("generating new dataset ");
					// Generator gets the count shown on the data label and the temp file path. The
					// label text is trimmed because stateChanged pads it with spaces.
					Generator.main(new String[] { dataNumber.getText().trim(), "./temp/tmpData.dat" });
					printLog("loading new dataset ");
					rtree = createRTree(new String[] { "./temp/tmpData.dat", "./output/tree" + (++treeNumber),
							capacityNumber.getText().trim(), "intersection" });
					rtreePanel.setRTree(rtree);
				}
			}).start();

		} else if (source == loadNEButton) {
			textArea.setText("");
			new Thread(new Runnable() {
				@Override
				public void run() {
					printLog("loading NE dataset ");
					rtree = createRTree(new String[] { "./test/NE/tmpData.dat", "./output/tree" + (++treeNumber),
							capacityNumber.getText().trim(), "intersection" });
					rtreePanel.setRTree(rtree);
				}
			}).start();
		}
	}

	/**
	 * Refresh label numbers for sliders
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		Object source = e.getSource();

		if (source == dataNumSlider) {
			// Maps the slider's 10..40 range to 10^1..10^4 data items. For example, value 25 gives
			// 10^2.5 = 316.2, which is truncated to 316 and then padded with spaces to 5
			// characters, "316  ".
			double v = dataNumSlider.getValue() / 10.0;
			int num = (int) Math.pow(10, v);
			String s = num + "";
			for (int i = 0, j = 5 - s.length(); i < j; i++)
				s += " ";
			dataNumber.setText(s);
		} else if (source == capacityNumSlider) {
			capacityNumber.setText("" + capacityNumSlider.getValue());
		}
	}

	/**
	 * The visitor gathers the VO while the tree runs the intersection query. This method is static
	 * and uses the shared rtree, which lets the benchmarker, the experiments and the GUI query the
	 * same tree. Repainting is skipped headless, where rtreePanel is never created.
	 */
	public static VO queryRTree(Region r) {
		SecurityVisitor v = new SecurityVisitor(r);
		rtree.intersectionQuery(r, v);
		if (!NO_GUI) {
			rtreePanel.repaint();
		}
		return v.getVO();
	}

	public static void printLog(String str) {
		if (NO_GUI) {
			System.out.println(str);
		} else {
			if (bufferLog != null) {
				bufferLog += str + "\n";
			} else {
				textArea.append(str + "\n");
				// Moving the caret to the end of the document scrolls the view to the newest line.
				if (scrollLock) {
					textArea.setCaretPosition(textArea.getDocument().getLength());
				}
			}
		}
	}

	private static void createAndShowGUI() {
		// Create and set up the window.
		JFrame f = new JFrame("Authenticated Query: RTree Demo");
		// Closing the window exits the JVM, which also ends the server thread started by the
		// constructor.
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		SRTreeShower srt = new SRTreeShower();
		f.add(srt);

		// Display the window.
		f.pack();
		f.setVisible(true);
		f.setResizable(false);
	}

	/**
	 * Builds the tree from args (data file, output path, capacity, query type) and computes its
	 * SecurityTree only to log the root entaValue. The SecurityTree is then dropped.
	 */
	private RTree createRTree(String[] args) {
		RTree rtree = RTree.createRTree(args);
		SecurityTree stree = new SecurityTree(rtree);
		printLog("root's entaValue:" + stree.getRootEntaValue());

		return rtree;
	}

	private Component createControlPanel() {
		/**
		 * Button for loading preset test data NE: name of preset test datum
		 */
		loadNEButton = new JButton("NE");
		loadNEButton.addActionListener(this);

		/**
		 * Checkbox toggling autoscroll of the log
		 */
		logScrollLockButton = new JCheckBox("Autoscroll");
		logScrollLockButton.addItemListener(this);
		// Starting the box at scrollLock's value keeps the flag flip in itemStateChanged in step
		// with the box.
		logScrollLockButton.setSelected(scrollLock);

		/**
		 * Button for generating random data
		 */
		generateRandomDataButton = new JButton("Generate RTree");
		generateRandomDataButton.addActionListener(this);

		// Slider for adjusting random data num (as a power of ten)
		dataNumSlider = new JSlider(JSlider.HORIZONTAL, 10, 40, 20);
		dataNumSlider.addChangeListener(this);

		dataNumber = new JLabel("100");
		// Slider for adjusting RTree node capacity
		capacityNumSlider = new JSlider(JSlider.HORIZONTAL, 4, 200, 200);
		capacityNumSlider.addChangeListener(this);

		capacityNumber = new JLabel("200");

		// panel holding the controls above
		JPanel controls = new JPanel();

		controls.setLayout(new FlowLayout());

		controls.add(loadNEButton);

		controls.add(new JLabel("Capacity:"));
		controls.add(capacityNumber);
		// These small labels mark each slider's minimum and maximum.
		controls.add(new JLabel("4"));
		controls.add(capacityNumSlider);
		controls.add(new JLabel("200,"));

		controls.add(new JLabel("Data Number:"));
		controls.add(dataNumber);
		controls.add(new JLabel("10"));
		controls.add(dataNumSlider);
		controls.add(new JLabel("10000,"));

		controls.add(generateRandomDataButton);

		controls.add(logScrollLockButton);

		return controls;
	}

	/** Listener for checkbox */
	public void itemStateChanged(ItemEvent e) {
		ItemSelectable source = e.getItemSelectable();

		if (source == logScrollLockButton) {
			// Flips the flag rather than reading the box, so each item event alternates it.
			scrollLock = !scrollLock;
		}
	}
}
