package org.draratro.distribute.se.worker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.draratro.distribute.interfaces.Generator;
import org.draratro.distribute.interfaces.Persistable;
import org.draratro.distribute.interfaces.Processor;
import org.draratro.distribute.interfaces.Task;
import org.draratro.distribute.interfaces.Transferer;
import org.draratro.distribute.se.ConfigManager;
import org.draratro.distribute.se.worker.task.ExceptionPostTask;

/**
 * Helper class for performing various types of communication with the
 * server.
 */
public class ServerCommunicator {
	
	public final static int TASK_ASSIGNMENT_CONNECT_TIMEOUT = 5 * 1000;
	public final static int TASK_ASSIGNMENT_READ_TIMEOUT = 10 * 1000;
	public final static int TASK_COMMUNICATION_CONNECT_TIMEOUT = 5 * 1000;
	public final static int TASK_COMMUNICATION_READ_TIMEOUT = 60 * 1000;
	public final static int STREAM_BUFFER_SIZE = 32 * 1024;
	public static String lastConfigId = null;
	private volatile static long lastTaskCheckTime = 0;
	private volatile static long nextTaskCheckTime = 0;
	private volatile static String error = null;
	
	/**
	 * Request a new task from the server.
	 * @return A {@link Task} descriptor with which the {@link RemoteWorker} can
	 * 	perform the requested task, or <code>null</code> if no task is available.
	 * @throws ClassNotFoundException The requested task class could not be found.
	 * @throws InstantiationException The requested task class could not be instantiated.
	 * @throws IllegalAccessException The requested task class is not accessible.
	 * @throws IllegalArgumentException The node name is {@code null}.
	 * @throws IOException An error occurred while communicating with the server.
	 */
	public static Task getTask()
	throws ClassNotFoundException, InstantiationException, IllegalAccessException, IllegalArgumentException, IOException {
		// Prepare to connect via URLConnection for the Task Assignment URL
		URL taskAssignmentUrl = ConfigManager.getTaskAssignmentUrl();

		String nodeId = ConfigManager.getString("nodeId");
		String nodeIdKey = ConfigManager.getString("nodeIdKey");
		String nodePassword = ConfigManager.getString("nodePassword");
		String nodeName = ConfigManager.getString("nodeName");
		String userId = ConfigManager.getString("userId");
		String browserId = ConfigManager.getString("browserId");
		String configId = String.valueOf(ConfigManager.getConfigModifiedTime());

		// Check if we have a nodeName
		if (nodeName == null) {
			throw new IllegalArgumentException("Node name required");
		}

		HttpURLConnection conn = (HttpURLConnection) taskAssignmentUrl.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(false);
		conn.setUseCaches(false);
		
		conn.setConnectTimeout(TASK_ASSIGNMENT_CONNECT_TIMEOUT);
		conn.setReadTimeout(TASK_ASSIGNMENT_READ_TIMEOUT);
		
		if (nodeId == null || nodeId.trim().length() == 0) {
			conn.setRequestProperty("X-Node-ID-Request", "true");
		} else {
			conn.setRequestProperty("X-Node-ID", nodeId);
			conn.setRequestProperty("X-Node-ID-Key", nodeIdKey);
			if (userId != null && userId.trim().length() > 0) {
				conn.setRequestProperty("User-ID", userId);
			}
			if (browserId != null && browserId.trim().length() > 0) {
				conn.setRequestProperty("Browser-ID", browserId);
			}
		}
		conn.setRequestProperty("X-Node-Name", URLEncoder.encode(nodeName, "utf8").replace("+", "%20"));
		if (!configId.equals(lastConfigId)) {
			// Have to be nice and tell the server that our data needs updating
			conn.setRequestProperty("X-Node-Config-ID", configId);
			conn.setRequestProperty("X-Node-OS-Name", System.getProperty("os.name"));
			conn.setRequestProperty("X-Node-Requires-Password", String.valueOf((nodePassword != null && nodePassword.length() > 0)));
		}
		
		long now = System.currentTimeMillis();
		String taskCheckDelay = conn.getHeaderField("X-Task-Check-Delay");
		if (taskCheckDelay != null) {
			nextTaskCheckTime = now + Integer.parseInt(taskCheckDelay);
		}
		
		String nodeIdHeader = conn.getHeaderField("X-Node-ID");
		if (nodeIdHeader != null && nodeIdHeader.length() > 0) {
			// Server either sent a new node ID, or a confirmation of current nodeId
			ConfigManager.setString("nodeId", nodeIdHeader);
			ConfigManager.setString("nodeIdKey", conn.getHeaderField("X-Node-ID-Key"));
		}
		
		if (conn.getResponseCode() / 100 != 2) {
			// Pretty bad response, not good news
			error = conn.getResponseMessage();
			System.err.println(error);
			conn.disconnect();
			return null;
		}
		error = null;
		
		Task task = null;
		final String taskName = conn.getHeaderField("X-Task");
		
		if (taskName != null && taskName.length() > 0) {
			String taskClassName = "org.draratro.distribute.se.worker.task." + taskName + "Task";
	    	ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class<?> taskClass = loader.loadClass(taskClassName);
			task = (Task) taskClass.newInstance();

			// Apply the offset between local and server clocks to the expire time
			task.setTaskId(conn.getHeaderField("X-Task-ID"));
			long clockOffset = now - conn.getDate();
			task.setExpireTime(conn.getHeaderFieldDate("X-Task-Expires", now) + clockOffset);
			task.setTaskInputMeta(conn.getHeaderField("X-Task-Input-Meta"));
			task.setTaskPassword(conn.getHeaderField("X-Task-Password"));
			
			if (nodePassword != null && nodePassword.length() > 0 && !nodePassword.equals(task.getTaskPassword())) {
				SecurityException ex = new SecurityException("Incorrect task password.");
				Task exceptionPostTask = new ExceptionPostTask(ex);
				exceptionPostTask.setTaskId(task.getTaskId());
				task = exceptionPostTask;
			}
		}
		
		// Close connection.  No payload from this response. 
		conn.getInputStream().close();
		
		lastTaskCheckTime = now;
		lastConfigId = configId;
		
		return task;
	}
	
	/**
	 * Retrieves data from the server or sends data to the server as required by the
	 * specified {@link Task}.
	 * @param task The {@link Task} that is to exchange data with the server. 
	 * @throws Exception An exception was thrown while communication with the server
	 * 	or while running the task.
	 */
	public static void performTransfer(Task task) throws Exception {
		URL taskCommunicationUrl = ConfigManager.getTaskCommunicationUrl();
		
		if (!(task instanceof Transferer)) {
			throw new IllegalArgumentException("Task does not require data transfer");
		}
		
		String nodeId = ConfigManager.getString("nodeId");
		HttpURLConnection conn = (HttpURLConnection) taskCommunicationUrl.openConnection();
		conn.setDoOutput(task instanceof Generator);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		
		conn.setConnectTimeout(TASK_COMMUNICATION_CONNECT_TIMEOUT);
		conn.setReadTimeout(TASK_COMMUNICATION_READ_TIMEOUT);
		
		conn.setRequestProperty("X-Node-ID", nodeId);
		conn.setRequestProperty("X-Task-ID", task.getTaskId());

		if (task instanceof Generator) {
			// Stream data to the server
			Generator generator = (Generator) task;
			Object output = null;
			try {
				output = generator.generate();
			} catch (IOException e) {
				output = e;
			}
			
			if (task.getTaskOutputMeta() != null) {
				conn.setRequestProperty("X-Task-Output-Meta", task.getTaskOutputMeta());
			}
			
			if (output instanceof byte[] || output instanceof InputStream) {
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				long streamLength = generator.getStreamLength();
				if (streamLength > Integer.MAX_VALUE) {
					throw new IllegalArgumentException("Output too large. (2GB max)");
				} else if (streamLength > 0) {
					conn.setFixedLengthStreamingMode((int) streamLength);
				}
				OutputStream out = conn.getOutputStream();
				try {
					if (output instanceof byte[]) {
						out.write((byte[]) output);
					} else {
						InputStream inputStream = (InputStream) output;
						try {
							byte[] buffer = new byte[STREAM_BUFFER_SIZE];
							int read = inputStream.read(buffer);
							while (read > 0) {
								out.write(buffer, 0, read);
								read = inputStream.read(buffer);
							}
						} finally {
							try { inputStream.close(); } catch (Exception e) {}
						}
					}
				} finally { 
					try { out.close(); } catch (Exception e) {}
				}
			} else if (output instanceof Persistable) {
				conn.setRequestProperty("Content-Type", "application/x-java-persistable-object");
				OutputStream out = conn.getOutputStream();
				DataOutputStream dos = new DataOutputStream(out); 
				dos.writeUTF(output.getClass().getName());
				try {
					((Persistable) output).persist(dos);
				} finally {
					try { dos.close(); } catch (Exception e) {}
				}
			} else {
				conn.setRequestProperty("Content-Type", "application/x-java-serialized-object");
				OutputStream out = conn.getOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(out); 
				try {
					oos.writeObject(output);
				} finally {
					try { oos.close(); } catch (Exception e) {}
				}
			}
		}

		long now = System.currentTimeMillis();
		String taskCheckDelay = conn.getHeaderField("X-Task-Check-Delay");
		if (taskCheckDelay != null) {
			nextTaskCheckTime = now + Integer.parseInt(taskCheckDelay);
		}
		if (conn.getResponseCode() / 100 != 2) {
			conn.disconnect();
			throw new IOException("Failed to write output: " + conn.getResponseMessage());
		}
		
		InputStream inputStream = conn.getInputStream();
		
		// Give the response to the processor...
		if (task instanceof Processor) {
			Processor processor = (Processor) task;
			
			task.setTaskInputMeta(conn.getHeaderField("X-Task-Input-Meta"));
			
			String contentType = conn.getHeaderField("Content-Type");
			if ("application/x-java-serialized-object".equals(contentType)) {
				ObjectInputStream in = new ObjectInputStream(inputStream);
				// Only the JDK's basic value classes and the node's own classes are read from the server
				in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;org.draratro.distribute.**;!*"));
				processor.process(in.readObject());
				in.close();
			} else if ("application/x-java-persistable-object".equals(contentType)) {
				DataInputStream in = new DataInputStream(inputStream);
				String className = in.readUTF();
				Persistable obj = Class.forName(className, false, ServerCommunicator.class.getClassLoader()).asSubclass(Persistable.class).newInstance();
				obj.resurrect(in);
				in.close();
				processor.process(obj);
			} else {
				processor.process(inputStream);
				inputStream.close();
			}
		} else {
			inputStream.close();
		}

	}
	
	/**
	 * Gets the time of the last task check.
	 * @return Time of last task check.
	 */
	public static long getLastTaskCheckTime() {
		return lastTaskCheckTime;
	}
	
	/**
	 * Check for a new task as soon as possible.
	 * @return The time of the task check.
	 */
	public static long checkNow() {
		return nextTaskCheckTime = System.currentTimeMillis();
	}

	/**
	 * The time of the next planned task check.
	 * @return The time of the next task check.
	 */
	public static long getNextTaskCheckTime() {
		return nextTaskCheckTime;
	}
	
	/**
	 * Get the error message of the last failed task request.
	 * @return The error message, or <code>null</code> if the last request succeeded.
	 */
	public static String getError() {
		return error;
	}
}
