package gate;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the HTTP gate, a relay server: POST /UIN keeps the record in the body for that
 * uin; GET /UIN answers the count of records kept for it, then each as its length and bytes, and
 * forgets them. Start: java -cp target/classes gate.HttpGate PORT
 */
public class HttpGate
{
    private final Map<String, List<byte[]>> records = new HashMap<>();
    private final HttpServer server;

    public HttpGate(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String uin = exchange.getRequestURI().getPath().substring(1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        synchronized (records)
        {
            List<byte[]> kept = records.computeIfAbsent(uin, k -> new ArrayList<>());
            if ("POST".equals(exchange.getRequestMethod()))
            {
                InputStream in = exchange.getRequestBody();
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) > 0; )
                    body.write(buf, 0, n);
                kept.add(body.toByteArray());
                body.reset();
            }
            else
            {
                DataOutputStream out = new DataOutputStream(body);
                out.writeInt(kept.size());
                for (byte[] record : kept)
                {
                    out.writeInt(record.length);
                    out.write(record);
                }
                kept.clear();
            }
        }
        exchange.sendResponseHeaders(200, body.size() == 0 ? -1 : body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }

    public static void main(String[] args) throws IOException
    {
        new HttpGate(Integer.parseInt(args[0]));
        System.out.println("Gate listening on port " + args[0]);
    }
}
