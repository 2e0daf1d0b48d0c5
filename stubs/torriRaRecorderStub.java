/*
 * Stand-in for the recorder server that the torriRa filters send their inbound records to
 * ([RECORDER] SERVER and ports). It listens on the given ports on this machine and prints each
 * record line that arrives, with the port it came in on.
 *
 * Run: java stubs/torriRaRecorderStub.java 10000 11000
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class torriRaRecorderStub {
	public static void main(String[] args) throws Exception {
		for(String szPort : args) {
			final ServerSocket ss = new ServerSocket(Integer.parseInt(szPort), 50, InetAddress.getLoopbackAddress());
			System.out.println("[RECORDER] listening on port " + ss.getLocalPort());
			new Thread(() -> {
				while(true) {
					try(Socket s = ss.accept();
						BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"))) {
						String szLine;
						while((szLine = br.readLine()) != null) {
							System.out.println("[RECORDER:" + ss.getLocalPort() + "] " + szLine);
						}
					} catch(Exception e) {
						System.out.println("[RECORDER:" + ss.getLocalPort() + "] " + e);
					}
				}
			}).start();
		}
	}
}
