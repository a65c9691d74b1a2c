/*
 * Builds a window with the node's name and ID at the top, two task lists side by side and a status
 * bar holding a button that asks for an immediate task check. The constructor registers the window
 * with ConfigManager, so configChanged reruns showNode on the Swing thread when a change is
 * reported. A one-second Swing timer reruns showStatus, which reads errors and check times from
 * the worker and ServerCommunicator. The constructor is private, so createAndShowGUI is the only
 * way to build the window, and it must be called on the Swing thread.
 */
package org.draratro.distribute.se.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.draratro.distribute.interfaces.ConfigChangeListener;
import org.draratro.distribute.interfaces.Task;
import org.draratro.distribute.se.ConfigManager;
import org.draratro.distribute.se.RemoteWorkerApp;
import org.draratro.distribute.se.ResourceManager;
import org.draratro.distribute.se.worker.ServerCommunicator;

/**
 * The node's main window: its name and node ID, its current tasks, its task
 * history and the state of its task checks.
 */
public class JMainGUI extends JFrame implements ConfigChangeListener {

	private static final long serialVersionUID = 1L;

	private final JLabel nodeName = new JLabel();
	private final JLabel nodeId = new JLabel();
	private final JLabel status = new JLabel();

	private JMainGUI() {
		super(ResourceManager.getString("title"));
		setIconImage(ResourceManager.getImage("icon.png"));
		// Closing the window ends the whole JVM, not only the window.
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		JPanel node = new JPanel(new GridLayout(2, 1));
		node.add(nodeName);
		node.add(nodeId);

		// One row, two columns: current tasks are added first and sit on the left, the history on
		// the right; JMainGUITest relies on this order when it takes the second JList as the
		// history.
		JPanel tasks = new JPanel(new GridLayout(1, 2));
		tasks.add(createTaskList("currentTasks", new TaskListModel()));
		tasks.add(createTaskList("taskHistory", new TaskHistoryModel()));

		JButton checkNow = new JButton(ResourceManager.getString("checkNow"));
		checkNow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ServerCommunicator.checkNow();
			}
		});
		JPanel statusBar = new JPanel(new BorderLayout());
		statusBar.add(status, BorderLayout.CENTER);
		statusBar.add(checkNow, BorderLayout.EAST);

		add(node, BorderLayout.NORTH);
		add(tasks, BorderLayout.CENTER);
		add(statusBar, BorderLayout.SOUTH);

		// The listener is registered before the first showNode, so a change made after this point
		// still reaches the labels.
		ConfigManager.addConfigChangeListener(this);
		showNode();
		showStatus();
		// A Swing Timer fires on the Swing thread, so showStatus may set the label directly; the
		// status is refreshed once a second by polling rather than by any notification from the
		// worker.
		new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showStatus();
			}
		}).start();
	}

	/**
	 * Creates the main window and shows it. Call on the Swing thread.
	 */
	public static void createAndShowGUI() {
		JMainGUI gui = new JMainGUI();
		gui.pack();
		gui.setVisible(true);
	}

	/* (non-Javadoc)
	 * @see org.draratro.distribute.interfaces.ConfigChangeListener#configChanged()
	 */
	@Override
	public void configChanged() {
		// The change can come from a thread other than Swing's (JMainGUITest sets config from its
		// own thread), so the label update is queued on the Swing thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				showNode();
			}
		});
	}

	private void showNode() {
		// The localized pattern gets the setting as its argument, with an empty string when unset;
		// for example "window node" gives "Node name: window node" with the English resources the
		// GUI test expects.
		nodeName.setText(MessageFormat.format(ResourceManager.getString("nodeName"), ConfigManager.getString("nodeName", "")));
		nodeId.setText(MessageFormat.format(ResourceManager.getString("nodeId"), ConfigManager.getString("nodeId", "")));
	}

	/**
	 * Shows the worker's error, else the last task request's, else the times
	 * of the last and next task checks.
	 */
	private void showStatus() {
		String text = RemoteWorkerApp.getWorker().getError();
		if (text == null) {
			text = ServerCommunicator.getError();
		}
		// The check times are epoch milliseconds wrapped in Dates so MessageFormat formats them as
		// date and time.
		if (text == null) {
			text = MessageFormat.format(ResourceManager.getString("taskCheck"),
					new Date(ServerCommunicator.getLastTaskCheckTime()), new Date(ServerCommunicator.getNextTaskCheckTime()));
		}
		status.setText(text);
	}

	/**
	 * The model decides which tasks the list shows and the renderer how each row reads; the border
	 * title is the localized text for titleKey.
	 */
	private static JScrollPane createTaskList(String titleKey, ListModel model) {
		JList list = new JList(model);
		list.setCellRenderer(new TaskCellRenderer());
		JScrollPane pane = new JScrollPane(list);
		pane.setBorder(BorderFactory.createTitledBorder(ResourceManager.getString(titleKey)));
		return pane;
	}

	/**
	 * Shows a {@link Task} as its class simple name, its task id and its start time.
	 */
	private static class TaskCellRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Every element of either model is cast to Task, so a non-Task element fails here with
			// a ClassCastException.
			Task task = (Task) value;
			// Example: a TouchTask with ID task-1 renders as a row starting "TouchTask task-1
			// started ", as JMainGUITest checks.
			String text = MessageFormat.format(ResourceManager.getString("taskRow"),
					task.getClass().getSimpleName(), task.getTaskId(), new Date(task.getStartTime()));
			// The formatted text replaces the Task as the value, so the default renderer shows it
			// as a plain label with the usual selection colors.
			return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		}
	}
}
