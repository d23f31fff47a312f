package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Stand-in for the login SDK's account server (https://login.example/interface/
 * and https://api.example/interface/, which the manifest setting LOGIN_API_HOST
 * points at this machine). A plain JDK HTTP server that does the account work
 * itself: regist, login, checkname, auto, byimsi and modifypwd on its own store
 * (in memory, kept in a file when one is given). It reads the GB2312 form the
 * SDK posts and answers the JSON fields the SDK reads: result, msg, data.
 * Start: java standin.LoginApiServer [port (18080)] [store file]
 */
public class LoginApiServer implements HttpHandler {
	// account name -> {name, password, id, imsi}
	private final Hashtable accounts = new Hashtable();
	private final File storeFile;
	private final Random random = new Random();
	private int nextId = 10001;
	private HttpServer server;
	/** Who asked: "action app_id channel" for each request, as the SDK posted them. */
	public final Vector heard = new Vector();

	public LoginApiServer(File storeFile) throws IOException {
		this.storeFile = storeFile;
		if (storeFile != null && storeFile.exists()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(storeFile), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				String[] account = line.split("\t", -1);
				if (account.length == 4) {
					accounts.put(account[0], account);
					nextId = Math.max(nextId, Integer.parseInt(account[2]) + 1);
				}
			}
			in.close();
		}
	}

	/** Starts serving /interface/ on 127.0.0.1:port (0 picks a free port). */
	public static LoginApiServer start(int port, File storeFile) throws IOException {
		LoginApiServer api = new LoginApiServer(storeFile);
		api.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		api.server.createContext("/interface/", api);
		api.server.start();
		return api;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		LoginApiServer api = start(port, args.length > 1 ? new File(args[1]) : null);
		System.out.println("login API stand-in on http://127.0.0.1:" + api.getPort() + "/interface/");
	}

	public void handle(HttpExchange ex) throws IOException {
		String action = ex.getRequestURI().getPath().substring("/interface/".length());
		Hashtable form = readForm(ex);
		heard.addElement(action + " " + field(form, "app_id") + " " + field(form, "channel"));
		System.out.println("login API: " + heard.lastElement());
		String body;
		synchronized (this) {
			body = answer(action, form);
		}
		byte[] out = body == null ? new byte[0] : body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(body == null ? 404 : 200, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** Form fields by name; a repeated field keeps all its values in order (a Vector). */
	private static Hashtable readForm(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String charset = "GB2312";
		if (type != null && type.toLowerCase().indexOf("charset=") >= 0) {
			charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).trim();
		}
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		Hashtable form = new Hashtable();
		String[] pairs = new String(buf.toByteArray(), "ISO-8859-1").split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].length() == 0) {
				continue;
			}
			int eq = pairs[i].indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq), charset);
			String value = eq < 0 ? "" : URLDecoder.decode(pairs[i].substring(eq + 1), charset);
			Vector values = (Vector) form.get(name);
			if (values == null) {
				values = new Vector();
				form.put(name, values);
			}
			values.addElement(value);
		}
		return form;
	}

	private static String field(Hashtable form, String name) {
		Vector values = (Vector) form.get(name);
		return values == null ? "" : ((String) values.firstElement()).trim();
	}

	private String answer(String action, Hashtable form) throws IOException {
		String name = field(form, "username");
		String pwd = field(form, "password");
		if ("login".equals(action)) {
			if (name.length() == 0 || pwd.length() == 0) {
				return fail("100");
			}
			String[] account = (String[]) accounts.get(name);
			if (account == null || !account[1].equals(pwd)) {
				return fail("101");
			}
			return ok("{\"id\":" + quote(account[2]) + ",\"username\":" + quote(account[0])
					+ ",\"SESSIONID\":" + quote(Long.toHexString(random.nextLong() & Long.MAX_VALUE)) + "}");
		} else if ("regist".equals(action)) {
			String code = checkNew(name, pwd);
			if (code != null) {
				return fail(code);
			}
			String[] account = add(name, pwd, field(form, "imsi"));
			return ok("{\"id\":" + quote(account[2]) + "}");
		} else if ("auto".equals(action)) {
			do {
				name = "u" + (100000 + random.nextInt(900000));
			} while (accounts.containsKey(name));
			pwd = "";
			for (int i = 0; i < 8; i++) {
				pwd += "abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31));
			}
			String[] account = add(name, pwd, field(form, "imsi"));
			return ok("{\"username\":" + quote(account[0]) + ",\"password\":" + quote(account[1]) + ",\"id\":" + quote(account[2]) + "}");
		} else if ("checkname".equals(action)) {
			if (name.length() == 0) {
				return fail("100");
			}
			return accounts.containsKey(name) ? fail("101") : ok(null);
		} else if ("byimsi".equals(action)) {
			// true: this device (by any imsi it sends) already registered an account
			Vector imsis = (Vector) form.get("imsi");
			for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
				String imsi = ((String[]) e.nextElement())[3];
				if (imsi.length() > 0 && imsis != null && imsis.contains(imsi)) {
					return ok(null);
				}
			}
			return "{\"result\":false}";
		} else if ("modifypwd".equals(action)) {
			String id = field(form, "id");
			String oldPwd = field(form, "oldpwd");
			String newPwd = field(form, "newpwd");
			if (id.length() == 0 || oldPwd.length() == 0 || newPwd.length() == 0) {
				return fail("100");
			}
			String[] account = null;
			for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
				String[] candidate = (String[]) e.nextElement();
				if (candidate[2].equals(id)) {
					account = candidate;
				}
			}
			if (account == null) {
				return fail("101");
			}
			if (!account[1].equals(oldPwd)) {
				return fail("102");
			}
			if (newPwd.length() < 6 || newPwd.length() > 16) {
				return fail("105");
			}
			account[1] = newPwd;
			save();
			return ok(null);
		}
		return null;
	}

	/** The msg code that refuses a new account, or null when it may be made. */
	private String checkNew(String name, String pwd) {
		if (name.length() == 0 || pwd.length() == 0) {
			return "100";
		}
		if (name.length() < 2 || name.length() > 12) {
			return "101";
		}
		if (pwd.length() < 6 || pwd.length() > 16) {
			return "103";
		}
		return accounts.containsKey(name) ? "104" : null;
	}

	private String[] add(String name, String pwd, String imsi) throws IOException {
		String[] account = new String[] { name, pwd, String.valueOf(nextId++), imsi };
		accounts.put(name, account);
		save();
		return account;
	}

	private void save() throws IOException {
		if (storeFile == null) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
			String[] account = (String[]) e.nextElement();
			sb.append(account[0]).append('\t').append(account[1]).append('\t').append(account[2]).append('\t').append(account[3]).append('\n');
		}
		FileOutputStream out = new FileOutputStream(storeFile);
		out.write(sb.toString().getBytes("UTF-8"));
		out.close();
	}

	private static String ok(String data) {
		return data == null ? "{\"result\":true}" : "{\"result\":true,\"data\":" + data + "}";
	}

	private static String fail(String code) {
		return "{\"result\":false,\"msg\":\"" + code + "\"}";
	}

	private static String quote(String s) {
		StringBuffer sb = new StringBuffer("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				String hex = Integer.toHexString(c);
				sb.append("\\u").append("0000".substring(hex.length())).append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
