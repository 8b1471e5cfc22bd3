package dorlavo.solomo.qinmi.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import dorlavo.im.Donsonim;
import dorlavo.solomo.qinmi.account.IAccount;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A request framed by SimpleNioNetwork decodes as sent, and a reply in the same framing reaches
 * the SocketCallback method of its command through MsgAnalyser.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameRoundTripTest {

	@Test
	public void requestAndReplyFrames() throws Exception {
		final List<Object[]> calls = new ArrayList<Object[]>();
		final IAccount account = new IAccount();
		SocketCallback callback = (SocketCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SocketCallback.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getContext":
						return RuntimeEnvironment.getApplication();
					case "getAccount":
						return account;
					case "dispatchRunnable":
						((Runnable) args[0]).run();
						return null;
					default:
						calls.add(new Object[] { method.getName(), args });
						return method.getReturnType() == boolean.class ? false : null;
					}
				});
		WorkspaceNetwork network = new WorkspaceNetwork(callback);

		ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
		SocketChannel client = SocketChannel.open(server.getLocalAddress());
		SocketChannel peer = server.accept();

		network.performWrite(client, new MsgBody(Donsonim.Cmd.CMD_SetWatchBase, "2000000001", 1, "nick"));
		ByteBuffer start = read(peer, 5);
		assertEquals('0', start.get(0));
		byte[] header = read(peer, start.getShort(1)).array();
		byte[] body = read(peer, start.getShort(3)).array();
		assertEquals('@', read(peer, 1).get(0));
		Donsonim.ReqHeader reqHeader = Donsonim.ReqHeader.parseFrom(header);
		assertEquals(46, reqHeader.getCmd().getNumber());
		assertEquals(20150116, reqHeader.getSeq());
		Donsonim.ReqSetWatchBase req = Donsonim.ReqSetWatchBase.parseFrom(body);
		assertEquals(Arrays.asList("2000000001", 1, "nick"), Arrays.<Object>asList(req.getDuid(), req.getType(), req.getValue()));

		byte[] rspHeader = Donsonim.RspHeader.newBuilder().setCmd(Donsonim.Cmd.CMD_SetWatchBase).build().toByteArray();
		byte[] rspBody = Donsonim.Rsponse.newBuilder().setApiresponse("{\"z\":200}").build().toByteArray();
		ByteBuffer reply = ByteBuffer.allocate(6 + rspHeader.length + rspBody.length);
		reply.put((byte) '0').putShort((short) rspHeader.length).putShort((short) rspBody.length);
		reply.put(rspHeader).put(rspBody).put((byte) '@').flip();
		peer.write(reply);
		network.performRead(client);

		assertEquals(1, calls.size());
		assertEquals("onWatchParamSet", calls.get(0)[0]);
		assertArrayEquals(new Object[] { Donsonim.Cmd.CMD_SetWatchBase, 200 }, (Object[]) calls.get(0)[1]);
		client.close();
		peer.close();
		server.close();
	}

	private static ByteBuffer read(SocketChannel channel, int length) throws Exception {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
		}
		buffer.flip();
		return buffer;
	}
}
