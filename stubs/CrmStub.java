// Stand-in for Azure AD sign-in (password grant) and the Dynamics CRM Web API, on https://localhost:8443.
// Run from the project root: java stubs/CrmStub.java
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import javax.net.ssl.SSLContext;

public class CrmStub {
	static Set<String> tokens = new HashSet<>();

	public static void main(String[] args) throws Exception {
		System.getProperties().load(new FileInputStream("stubs/stub.properties"));
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 8443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", CrmStub::handle);
		server.start();
		System.out.println("CrmStub listening on https://localhost:8443");
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), body = "{\"error\":\"unauthorized\"}";
		int code = 401;
		if (path.startsWith("/common/userrealm/")) {
			code = 200;
			// Answers Managed for every user, whereas Azure AD answers per domain.
			body = "{\"account_type\":\"Managed\"}";
		} else if (path.endsWith("/oauth2/token")) {
			Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			code = 400;
			body = "{\"error\":\"invalid_grant\",\"error_description\":\"wrong user or password\"}";
			if (form.get("username").equals(System.getProperty("aad.user")) && form.get("password").equals(System.getProperty("aad.password"))) {
				String token = UUID.randomUUID().toString();
				// Tokens stay valid for the process's life, ignoring expires_in, unlike Azure
				// AD's.
				tokens.add(token);
				code = 200;
				body = "{\"token_type\":\"Bearer\",\"access_token\":\"" + token + "\",\"expires_in\":3600}";
			}
		} else if (tokens.contains(("" + ex.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""))) {
			code = 200;
			body = query(path.replace("/api/data/v8.2/", ""), parse(ex.getRequestURI().getRawQuery()));
		}
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	static Map<String, String> parse(String text) throws IOException {
		Map<String, String> map = new HashMap<>();
		for (String pair : text.split("&"))
			map.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		return map;
	}

	static String query(String entity, Map<String, String> q) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get("stubs", entity + ".csv"));
		List<String> head = Arrays.asList(lines.get(0).split(","));
		String filter = q.get("$filter");
		int field = filter.endsWith(" eq null") ? head.indexOf(filter.replace(" eq null", "")) : -1;
		StringJoiner records = new StringJoiner(",", "{\"value\":[", "]}");
		for (String line : lines.subList(1, lines.size())) {
			String[] cells = line.split(",", -1);
			StringJoiner record = new StringJoiner(",", "{", "}");
			for (String column : q.get("$select").split(",", -1))
				record.add("\"" + column + "\":\"" + cells[head.indexOf(column)] + "\"");
			if (cells[field].isEmpty()) records.add(record.toString());
		}
		return records.toString();
	}
}
