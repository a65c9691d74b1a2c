/*
 * Stand-in for the central task server, which is not part of this project: a
 * plain server on this machine's loopback that hands queued tasks to nodes and
 * takes what the tasks send, so that the node can be run and tested. It is not
 * the real server and does not try to be.
 */
package org.draratro.distribute.stub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.draratro.distribute.interfaces.Persistable;
import org.draratro.distribute.util.FileDetails;
import org.draratro.distribute.util.PersistableVector;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: {@code TaskServer <port> <folder for received files>}, then one task
 * a line on standard input: {@code <Name> <input meta> [<password>|-] [<local file to send>]}.
 */
public class TaskServer {

	private static final String RESPONDERS = "org/draratro/handler/http/responder/";
	private static final String ASSIGNMENT_PATH = RESPONDERS + "NodeTaskAssignmentResponder.class";
	private static final String COMMUNICATION_PATH = RESPONDERS + "NodeTaskResponder.class";

	private final HttpServer server;
	private final File folder;
	private final int taskCheckDelay;
	private final AtomicInteger taskCount = new AtomicInteger();
	private final Map<String, String> nodeIdKeys = new ConcurrentHashMap<String, String>();
	private final Queue<QueuedTask> queue = new ConcurrentLinkedQueue<QueuedTask>();
	private final Map<String, QueuedTask> handedOn = new ConcurrentHashMap<String, QueuedTask>();
	private final Map<String, Object> received = new ConcurrentHashMap<String, Object>();

	private static class QueuedTask {
		String id, name, inputMeta, password, nodeId;
		File file;
	}

	/**
	 * Starts the server on the loopback address.
	 * @param port The port, or 0 for a free one.
	 * @param folder Where files that tasks send are saved.
	 * @param taskCheckDelay The milliseconds a node waits between task checks.
	 */
	public TaskServer(int port, File folder, int taskCheckDelay) throws IOException {
		this.folder = folder;
		this.taskCheckDelay = taskCheckDelay;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serveClass);
		server.createContext("/" + ASSIGNMENT_PATH, this::assignTask);
		server.createContext("/" + COMMUNICATION_PATH, this::communicate);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/**
	 * @return The node's arguments that point it at this server.
	 */
	public String[] nodeArguments() {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		return new String[] { "taskClassServerUrl=" + url,
				"taskAssignmentUrl=" + url + ASSIGNMENT_PATH, "taskCommunicationUrl=" + url + COMMUNICATION_PATH };
	}

	/**
	 * Queues a task for the next node that checks for one.
	 * @param name The task's name: the node runs org.draratro.distribute.se.worker.task.<name>Task.
	 * @param password The task password, or null.
	 * @param file A file to send to the task, or null.
	 * @return The task ID.
	 */
	public String queue(String name, String inputMeta, String password, File file) {
		QueuedTask task = new QueuedTask();
		task.id = "task-" + taskCount.incrementAndGet();
		task.name = name;
		task.inputMeta = inputMeta;
		task.password = password;
		task.file = file;
		queue.add(task);
		return task.id;
	}

	/**
	 * @return What the task sent last: a byte[], a Persistable or a deserialized object; null if nothing yet.
	 */
	public Object received(String taskId) {
		return received.get(taskId);
	}

	public void stop() {
		server.stop(0);
	}

	private void serveClass(HttpExchange exchange) throws IOException {
		InputStream resource = TaskServer.class.getClassLoader().getResourceAsStream(exchange.getRequestURI().getPath().substring(1));
		if (resource == null) {
			respond(exchange, 404, "Not found".getBytes("UTF-8"));
		} else {
			respond(exchange, 200, readAll(resource));
		}
	}

	private void assignTask(HttpExchange exchange) throws IOException {
		Headers request = exchange.getRequestHeaders();
		Headers response = exchange.getResponseHeaders();
		response.set("X-Task-Check-Delay", String.valueOf(taskCheckDelay));
		String nodeId = request.getFirst("X-Node-ID");
		if ("true".equals(request.getFirst("X-Node-ID-Request"))) {
			nodeId = UUID.randomUUID().toString();
			String nodeIdKey = UUID.randomUUID().toString();
			nodeIdKeys.put(nodeId, nodeIdKey);
			response.set("X-Node-ID", nodeId);
			response.set("X-Node-ID-Key", nodeIdKey);
			System.out.println("New node ID " + nodeId);
		} else if (nodeId == null || !String.valueOf(nodeIdKeys.get(nodeId)).equals(request.getFirst("X-Node-ID-Key"))) {
			respond(exchange, 403, "Unknown node ID or key".getBytes("UTF-8"));
			return;
		}
		if (request.getFirst("X-Node-Config-ID") != null) {
			System.out.println("Node " + nodeId + ": name " + URLDecoder.decode(request.getFirst("X-Node-Name"), "UTF-8")
					+ ", OS " + request.getFirst("X-Node-OS-Name") + ", config ID " + request.getFirst("X-Node-Config-ID")
					+ ", requires password " + request.getFirst("X-Node-Requires-Password"));
		}
		QueuedTask task = queue.poll();
		if (task != null) {
			task.nodeId = nodeId;
			handedOn.put(task.id, task);
			response.set("X-Task", task.name);
			response.set("X-Task-ID", task.id);
			response.set("X-Task-Expires", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusHours(1)));
			response.set("X-Task-Input-Meta", task.inputMeta);
			if (task.password != null) {
				response.set("X-Task-Password", task.password);
			}
			System.out.println("Handed " + task.name + " " + task.id + " to node " + nodeId);
		}
		respond(exchange, 200, new byte[0]);
	}

	private void communicate(HttpExchange exchange) throws IOException {
		Headers request = exchange.getRequestHeaders();
		QueuedTask task = handedOn.get(String.valueOf(request.getFirst("X-Task-ID")));
		if (task == null || !task.nodeId.equals(request.getFirst("X-Node-ID"))) {
			respond(exchange, 403, "Unknown task".getBytes("UTF-8"));
			return;
		}
		String contentType = request.getFirst("Content-Type");
		Object body;
		try (InputStream in = exchange.getRequestBody()) {
			if ("application/x-java-serialized-object".equals(contentType)) {
				body = new ObjectInputStream(in).readObject();
				System.out.println(task.id + " sent " + describe(body));
			} else if ("application/x-java-persistable-object".equals(contentType)) {
				DataInputStream data = new DataInputStream(in);
				Persistable persistable = Class.forName(data.readUTF(), false, TaskServer.class.getClassLoader()).asSubclass(Persistable.class).newInstance();
				persistable.resurrect(data);
				body = persistable;
				if (persistable instanceof PersistableVector) {
					for (Object element : (PersistableVector) persistable) {
						System.out.println(task.id + " sent " + describe(element));
					}
				}
			} else {
				body = readAll(in);
				if ("application/octet-stream".equals(contentType)) {
					String outputMeta = request.getFirst("X-Task-Output-Meta");
					Files.write(new File(folder, outputMeta != null ? outputMeta : task.id).toPath(), (byte[]) body);
					System.out.println(task.id + " sent " + ((byte[]) body).length + " bytes");
				}
			}
		} catch (Exception e) {
			respond(exchange, 400, e.toString().getBytes("UTF-8"));
			return;
		}
		received.put(task.id, body);
		if (task.file != null) {
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.getResponseHeaders().set("X-Task-Input-Meta", task.inputMeta);
			respond(exchange, 200, Files.readAllBytes(task.file.toPath()));
		} else {
			respond(exchange, 200, new byte[0]);
		}
	}

	private static String describe(Object o) {
		if (o instanceof FileDetails) {
			FileDetails file = (FileDetails) o;
			return file.getName() + (file.isDirectory() ? " (directory) " : " ") + file.getLength() + " bytes";
		}
		return o instanceof Throwable ? o.getClass().getName() + ": " + ((Throwable) o).getMessage() : String.valueOf(o);
	}

	private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
			bytes.write(buffer, 0, read);
		}
		in.close();
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		TaskServer server = new TaskServer(Integer.parseInt(args[0]), new File(args[1]), 1000);
		server.folder.mkdirs();
		System.out.println("Start the node with these arguments:");
		for (String argument : server.nodeArguments()) {
			System.out.println("  " + argument);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] words = line.trim().split("\\s+");
			if (words.length < 2) {
				System.out.println("Queue a task with: <Name> <input meta> [<password>|-] [<local file to send>]");
				continue;
			}
			String password = words.length > 2 && !words[2].equals("-") ? words[2] : null;
			File file = words.length > 3 ? new File(words[3]) : null;
			System.out.println("Queued " + server.queue(words[0], words[1], password, file));
		}
	}
}
