// Stand-in for every server the app talks to, none of which this machine reaches: the SOAP sales
// service (machine.asmx), SivetaServices, the app-user registry, the promotions file and the
// deposit-notification portal (ptv/php). One JDK-only program on a loopback port, its accounts in
// memory, seeded from accounts.txt beside this file. It cannot send mail: the emailed sales report
// and the vouchers are written under the output folder instead.
// Run from the project's root: java stubs/standin/StandInServer.java PORT [OUTPUT_FOLDER]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StandInServer {

	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final File DATA = new File("stubs/standin");

	static class Account {
		String user, password, name, key, email;
		long cents;
	}

	static class Sale {
		int id, amount;
		String user, date, cia, cel, res, comments, aut;
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Set<String> emails = new HashSet<String>();
	final List<Sale> sales = new ArrayList<Sale>();
	final List<Map<String, String>> notifications = new ArrayList<Map<String, String>>();
	final File output;
	final HttpServer server;
	/** The file served as promociones.xml. */
	public volatile File promotions = new File(DATA, "promociones.xml");

	public StandInServer(int port, File output) throws IOException {
		this.output = output;
		for (String line : Files.readAllLines(new File(DATA, "accounts.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (line.startsWith("#") || f.length < 6) {
				continue;
			}
			add(f[0], f[1], Math.round(Double.parseDouble(f[2]) * 100), f[3], f[4], f[5]);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", String.valueOf(e));
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = new StandInServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "target/stand-in"));
		System.out.println("Stand-in server on 127.0.0.1:" + s.port() + "; run the app with -Dsitaemulti.host=127.0.0.1:" + s.port());
	}

	public void add(String user, String password, long cents, String name, String key, String email) {
		Account a = new Account();
		a.user = user;
		a.password = password;
		a.cents = cents;
		a.name = name;
		a.key = key;
		a.email = email;
		accounts.put(user, a);
		emails.add(email.toLowerCase(Locale.ROOT));
	}

	Account login(String user, String password) {
		Account a = accounts.get(user);
		return a != null && a.password.equals(password) ? a : null;
	}

	Account byKey(String key) {
		for (Account a : accounts.values()) {
			if (a.key.equals(key)) {
				return a;
			}
		}
		return null;
	}

	synchronized void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
		byte[] body = readAll(ex.getRequestBody());
		Map<String, String> q = form(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("application/x-www-form-urlencoded")) {
			q.putAll(form(new String(body, StandardCharsets.ISO_8859_1), charset(type)));
		}
		String html = "text/html; charset=utf-8", text = "text/plain; charset=utf-8";
		switch (path) {
		case "/multi/ventas/machine.asmx":
			soap(ex, body);
			return;
		case "/SivetaServices/createuserm":
			send(ex, 200, text, createUser(q.get("nombre"), q.get("email"), q.get("numero")));
			return;
		case "/ZalnonixAppsUsers/register":
			send(ex, 200, text, register(q));
			return;
		case "/SivetaServices/changepwdm":
			send(ex, 200, text, changePassword(q.get("user"), q.get("prevpwd"), q.get("newpwd")));
			return;
		case "/SivetaServices/requesttelcelservicem":
			send(ex, 200, text, accounts.containsKey(q.get("user"))
					? "Hemos recibido su solicitud del servicio Telcel para " + q.get("user") + ", gracias. Le contactaremos pronto."
					: "El usuario " + q.get("user") + " no existe");
			return;
		case "/SivetaServices/ventasreport":
			send(ex, 200, text, report(q.get("email"), q.get("fecha"), q.get("usuario"), q.get("clave")));
			return;
		case "/promociones/promociones.xml":
			send(ex, 200, "text/xml; charset=utf-8", new String(Files.readAllBytes(promotions.toPath()), StandardCharsets.UTF_8));
			return;
		case "/ptv/php/getusuario.php":
			Account a = byKey(String.valueOf(q.get("txtClaveUsuario")));
			send(ex, 200, html, a == null ? "" : a.name);
			return;
		case "/ptv/php/preautorizar.php":
			send(ex, 200, html, preauthorize(multipart(type, body)));
			return;
		case "/ptv/php/notificando.php":
			send(ex, 200, html, notify(q));
			return;
		default:
			send(ex, 404, text, "Not found: " + path);
		}
	}

	// SOAP 1.1: ChkPassword, GetBalance, HazRecarga, GetTransactions

	void soap(HttpExchange ex, byte[] body) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Element op = first(dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body))
				.getElementsByTagNameNS(SOAP_NS, "Body").item(0).getFirstChild());
		Map<String, String> p = new HashMap<String, String>();
		for (Element e = first(op.getFirstChild()); e != null; e = first(e.getNextSibling())) {
			p.put(e.getLocalName(), e.getTextContent());
		}
		String name = op.getLocalName(), result;
		Account a = login(p.get(name.equals("ChkPassword") || name.equals("HazRecarga") ? "usuario" : "user"), p.get("password"));
		if (name.equals("ChkPassword")) {
			result = String.valueOf(a != null);
		} else if (a == null) {
			fault(ex, "Usuario o contraseña inválidos");
			return;
		} else if (name.equals("GetBalance")) {
			result = escape("<saldos><global>" + money(a.cents) + "</global></saldos>");
		} else if (name.equals("HazRecarga")) {
			String[] r = topUp(a, p.get("carrier"), p.get("celular"), p.get("monto"));
			result = "<exito>" + r[0] + "</exito><mensaje>" + escape(r[1]) + "</mensaje>";
		} else if (name.equals("GetTransactions")) {
			StringBuilder xml = new StringBuilder("<root>");
			String day = digits(p.get("ddMMyyyy"));
			for (Sale s : sales) {
				if (s.user.equals(a.user) && digits(s.date).startsWith(day)) {
					xml.append("<tr><id>").append(s.id).append("</id><date>").append(s.date).append("</date><amount>")
							.append(s.amount).append("</amount><cia>").append(s.cia).append("</cia><cel>").append(s.cel)
							.append("</cel><res>").append(s.res).append("</res><comments>").append(escape(s.comments))
							.append("</comments><aut>").append(s.aut).append("</aut></tr>");
				}
			}
			result = escape(xml.append("</root>").toString());
		} else {
			fault(ex, "Operación desconocida: " + name);
			return;
		}
		send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
				+ SOAP_NS + "\"><soap:Body><" + name + "Response xmlns=\"http://soap.example/\"><" + name + "Result>"
				+ result + "</" + name + "Result></" + name + "Response></soap:Body></soap:Envelope>");
	}

	String[] topUp(Account a, String carrier, String cel, String monto) {
		if (cel == null || !cel.matches("\\d{10}")) {
			return new String[] { "false", "El número celular debe tener 10 dígitos" };
		}
		if (monto == null || !monto.matches("[1-9]\\d{0,4}")) {
			return new String[] { "false", "El monto no es válido" };
		}
		Sale s = new Sale();
		s.id = 1000 + sales.size() + 1;
		s.user = a.user;
		s.date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
		s.amount = Integer.parseInt(monto);
		s.cia = "Iusacell/Unefon".equalsIgnoreCase(carrier) ? "IUSA / UNEFON" : carrier;
		s.cel = cel;
		s.aut = "";
		if (a.cents < s.amount * 100L) {
			s.res = "FRACASO";
			s.comments = "Saldo insuficiente: su saldo es de $" + money(a.cents);
		} else {
			a.cents -= s.amount * 100L;
			s.res = "EXITO";
			s.aut = String.format("%06d", s.id * 7L % 1000000);
			s.comments = "Recarga exitosa de $" + monto + " a " + cel;
		}
		sales.add(s);
		return new String[] { String.valueOf(s.aut.length() > 0), s.comments + (s.aut.length() > 0 ? ", autorización " + s.aut : "") };
	}

	void fault(HttpExchange ex, String message) throws IOException {
		send(ex, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
				+ SOAP_NS + "\"><soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(message)
				+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
	}

	// SivetaServices and the app-user registry

	String createUser(String nombre, String email, String numero) {
		if (empty(nombre) || empty(email) || empty(numero)) {
			return "0Faltan datos: nombre, correo y teléfono son obligatorios";
		}
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return "0El correo " + email + " no es válido";
		}
		if (!emails.add(email.toLowerCase(Locale.ROOT))) {
			return "0El correo " + email + " ya está registrado";
		}
		return "1Cuenta creada para " + nombre;
	}

	String register(Map<String, String> q) {
		if (empty(q.get("user")) || empty(q.get("password")) || accounts.containsKey(q.get("user"))) {
			return "0";
		}
		add(q.get("user"), q.get("password"), 0, String.valueOf(q.get("name")), String.valueOf(q.get("phone")), String.valueOf(q.get("email")));
		return "1";
	}

	String changePassword(String user, String prev, String next) {
		Account a = login(user, prev);
		if (a == null) {
			return "0La contraseña actual no es correcta";
		}
		if (empty(next)) {
			return "0La nueva contraseña no puede estar vacía";
		}
		a.password = next;
		return "1Su contraseña se cambió con éxito";
	}

	String report(String email, String fecha, String user, String password) throws IOException {
		Account a = login(user, password);
		if (a == null) {
			return "0Usuario o contraseña inválidos";
		}
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return "0El correo " + email + " no es válido";
		}
		StringBuilder sb = new StringBuilder("Para: " + email + "\nVentas de " + a.user + " del día " + fecha + "\n");
		int total = 0;
		for (Sale s : sales) {
			if (s.user.equals(a.user) && digits(s.date).startsWith(digits(fecha))) {
				sb.append(s.date).append(" | ").append(s.cia).append(" | ").append(s.cel).append(" | $").append(s.amount)
						.append(" | ").append(s.res).append(" | ").append(s.aut).append('\n');
				total += s.res.equals("EXITO") ? s.amount : 0;
			}
		}
		File dir = new File(output, "reports");
		dir.mkdirs();
		Files.write(new File(dir, a.user + "-" + digits(fecha) + ".txt").toPath(),
				sb.append("Total vendido: $").append(total).append('\n').toString().getBytes(StandardCharsets.UTF_8));
		return "1El reporte del día " + fecha + " se envió a " + email;
	}

	// Deposit notification portal

	String preauthorize(Map<String, Object> f) throws IOException {
		Account a = byKey(String.valueOf(f.get("txtCl")));
		String voucher = "";
		if (f.get("subirVoucher") instanceof byte[]) {
			File dir = new File(output, "vouchers");
			dir.mkdirs();
			File file = new File(dir, f.get("txtCl") + "-" + (notifications.size() + 1) + "-" + f.get("subirVoucher.filename"));
			Files.write(file.toPath(), (byte[]) f.get("subirVoucher"));
			voucher = file.getName();
		}
		String[][] inputs = { { "hidenEmpleado", a == null ? "" : a.user }, { "hidenOrigen", (String) f.get("cmbOrigen") },
				{ "txtCl", (String) f.get("txtCl") }, { "txtNom", (String) f.get("txtNom") }, { "txtReloj", (String) f.get("txtReloj") },
				{ "txtImporte", (String) f.get("txtImporte") }, { "cmbBanco", (String) f.get("cmbBanco") },
				{ "txtSucursal", (String) f.get("txtSucursal") }, { "txtCuenta", (String) f.get("cmbCuenta") },
				{ "txtctaorigen", (String) f.get("txtctaorigen") }, { "fechaDeposito", (String) f.get("fecha_inicio") },
				{ "txtNoAutorizacion", (String) f.get("txtNoAutorizacion") }, { "txtTipo", (String) f.get("txtTipo") },
				{ "txtCadena", (String) f.get("txtCadena") }, { "hidenTotal", (String) f.get("hidenTotal") },
				{ "areaObservacion", (String) f.get("areaObservacion") }, { "subirVoucher", voucher },
				{ "txtEmail", (String) f.get("txtEmail") }, { "btnEnviar", "Enviar" } };
		StringBuilder html = new StringBuilder("<html><body><h3>Confirme su notificación</h3><form method=\"post\" action=\"notificando.php\">\n");
		for (String[] input : inputs) {
			html.append("<input type=\"hidden\" name=\"").append(input[0]).append("\" value=\"")
					.append(escape(input[1] == null ? "" : input[1])).append("\">\n");
		}
		return html.append("</form></body></html>").toString();
	}

	String notify(Map<String, String> f) {
		String message;
		if (byKey(String.valueOf(f.get("txtCl"))) == null) {
			message = "<p>La clave " + escape(String.valueOf(f.get("txtCl"))) + " no existe</p>";
		} else if (f.get("hidenTotal") == null || !f.get("hidenTotal").matches("\\d+")) {
			message = "<p>El importe no es válido</p>";
		} else {
			notifications.add(f);
			message = "<h4>" + String.format("N%05d", notifications.size()) + "</h4>";
		}
		return "<html><body><table><tr><td width=\"573\">" + message + "</td></tr></table></body></html>";
	}

	// HTTP helpers

	static Map<String, String> form(String raw, Charset charset) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset.name()),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset.name()));
		}
		return map;
	}

	static Charset charset(String contentType) {
		int i = contentType.toLowerCase(Locale.ROOT).indexOf("charset=");
		return i < 0 ? StandardCharsets.UTF_8 : Charset.forName(contentType.substring(i + 8).trim());
	}

	/** Text fields as strings; a file as its bytes, with its name under "NAME.filename". */
	static Map<String, Object> multipart(String contentType, byte[] body) {
		Map<String, Object> fields = new HashMap<String, Object>();
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String headers = part.substring(0, split), content = part.substring(split + 4);
			content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
			String name = attribute(headers, "name");
			String filename = attribute(headers, "filename");
			if (filename != null) {
				fields.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
				fields.put(name + ".filename", filename.replaceAll("[^A-Za-z0-9._-]", "_"));
			} else {
				fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), charset(headers)));
			}
		}
		return fields;
	}

	static String attribute(String headers, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static Element first(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String money(long cents) {
		return String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
	}

	static String digits(String text) {
		return text == null ? "" : text.replaceAll("\\D", "");
	}

	static boolean empty(String text) {
		return text == null || text.trim().isEmpty();
	}
}
