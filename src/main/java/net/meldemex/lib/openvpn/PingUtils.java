/*
 * Measures how reachable and how fast each port of a set of VPN hosts is, by sending probe packets
 * tagged with random sequence numbers over UDP and TCP, and reports progress as broadcast Intents.
 * A caller adds PingHost objects, each holding PingPort entries, and then runs the probe. runPing
 * opens one non-blocking channel per port on a shared Selector and polls every channel in rounds
 * for up to six seconds, stopping early once allDone finds no unfinished port. Each PingPort maps
 * sequence numbers to TestPacket timings, and a reply fills in the timing when it echoes its
 * sequence number. At the end each host keeps its lowest-scoring finished port, and a final
 * broadcast marks completion.
 */
package net.meldemex.lib.openvpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@SuppressLint("UseSparseArrays")
public class PingUtils {

	/**
	 * Values for the "status" extra. A run emits them in this order: start, then per host start,
	 * per port start and done, host done, and finally finish.
	 */
	public static final int PING_START = 1;
	public static final int PING_HOST_START = 2;
	public static final int PING_PORT_START = 3;
	public static final int PING_PORT_DONE = 4;
	public static final int PING_HOST_DONE = 5;
	public static final int PING_FINISH = 6;

	public static final String BROADCAST_PING = "net.meldemex.lib.openvpn.ping";
	static {
		// The four native transform methods below come from this library, so the class cannot be
		// initialised unless it loads.
		System.loadLibrary("pingutil");
		
	}

	private static boolean debug = false;
	/**
	 * Shared by every port to draw its probe sequence numbers.
	 */
	private static Random random = new Random(System.currentTimeMillis());
	private List<PingHost> hosts = new ArrayList<PingHost>();
	private Context context;
	/**
	 * A single receive buffer that readResponses clears and reuses for every channel; any read is
	 * capped at 2048 bytes.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(2048);

	public static class PingPort {
		private int port;
		/**
		 * Keys are the random sequence numbers, whatever the parameter names in addItem and
		 * updateResult say; values hold the scheduled or actual send time and the reply time.
		 */
		private Map<Long, TestPacket> packets = new HashMap<Long, TestPacket>();
		private String obscureKey;
		private boolean dnsEncoded;
		private boolean udp;
		private boolean finished;

		public PingPort(int port, String obscureKey, boolean dnsEncoded,
						boolean udp) {
			this.port = port;
			this.obscureKey = obscureKey;
			this.dnsEncoded = dnsEncoded;
			this.udp = udp;
			long now = System.currentTimeMillis();
			// UDP schedules 10 probes 200 ms apart (now, now+200 … now+1800); TCP schedules 2 that
			// are both due at once.
			int n = udp ? 10 : 2;
			for (int i = 0; i < n; i++) {
				addItem(random.nextLong(), now + (udp ? i * 200 : 0));
			}
		}

		@Override
		public String toString() {
			return (udp ? "UDP" : "TCP") + ":" + port;
		}

		/**
		 * sendSeq must be a key in packets, as returned by getNextSeq, or the lookup yields null;
		 * a probe that was already sent is not sent again.
		 */
		public void sendTestPing(SelectableChannel channel, long sendSeq) throws IOException {

			ByteBuffer buff = createRawPacket(sendSeq);

			TestPacket packet = packets.get(sendSeq);
			if (!packet.sent) {

				// Obscuring is applied before DNS encoding; extractPayload undoes them in reverse
				// order.
				if (obscureKey != null) {
					buff = ByteBuffer.wrap(obscureOut(buff.array(), obscureKey));
				}
				if (dnsEncoded) {
					buff = ByteBuffer.wrap(encodeDns(buff.array()));
				}
				// Replaces the scheduled time with the real send time, so endTime minus startTime
				// is the round trip.
				packet.startTime = System.currentTimeMillis();
				packet.sent = true;
				if (debug)
					Log.v("TEST", "Sending:" + bytesToHex(longToBytes(sendSeq), 8) + " at "
							+ packet.startTime);
				if (channel instanceof DatagramChannel) {
					((DatagramChannel) channel).write(buff);
				} else if (channel instanceof SocketChannel) {
					// TCP packets are preceded by a two-byte length
					ByteBuffer lenBuff = ByteBuffer.allocate(2);
					// Big-endian length of the transformed packet; a wrapped array's capacity is
					// its length, e.g. 300 bytes gives 0x01 0x2C.
					lenBuff.array()[0] = (byte) ((buff.capacity() >> 8) & 0xFF);
					lenBuff.array()[1] = (byte) ((buff.capacity()) & 0xFF);
					((SocketChannel) channel).write(lenBuff);
					((SocketChannel) channel).write(buff);
				}

			}
		}

		public void addItem(long sendTime, long recvTime) {
			packets.put(sendTime, new TestPacket(recvTime));
		}

		/**
		 * Only the first reply for a sequence counts, and unknown sequences are ignored.
		 */
		public void updateResult(long sendTime, long recvTime) {
			TestPacket p = packets.get(sendTime);
			if (p != null && p.endTime == 0) {
				p.endTime = recvTime;
			}
		}

		/**
		 * Returns the key of an unsent probe whose scheduled time has passed, or 0 when nothing
		 * should be sent now. HashMap order decides which due probe is picked, and for TCP
		 * iteration stops with 0 at the first sent probe still awaiting its reply.
		 */
		public long getNextSeq() {
			for (Map.Entry<Long, TestPacket> entry : packets.entrySet()) {
				TestPacket p = entry.getValue();
				if (p.endTime <= 0) {
					if (!p.sent) {
						long now = System.currentTimeMillis();
						if (p.startTime <= now) {
							return entry.getKey();
						}
					} else {
						// TCP waits for the reply before sending the next packet
						if (!udp)
							return 0;
					}
				}
			}
			return 0;
		}

		/**
		 * True only when every probe has a reply (or the map is empty); an unanswered probe keeps
		 * the port unfinished until the run times out.
		 */
		public boolean checkDone() {
			boolean allDone = true;
			for (TestPacket packet : packets.values()) {
				if (packet.endTime == 0) {
					return false;
				}
			}
			return allDone;
		}

		public int getPercent() {
			if (packets.size() == 0) {
				return 0;
			}
			int complete = 0;
			for (TestPacket t : packets.values()) {
				if (t.endTime > 0) {
					complete++;
				}
			}
			// E.g. 7 replies out of 10 probes gives 70.
			return complete * 100 / packets.size();
		}

		public int getAvgSpeed() {
			List<Long> testTime = new ArrayList<Long>();
			for (TestPacket t : packets.values()) {
				// Unanswered probes have endTime 0, so tt is not positive and they are left out;
				// replies after 120 ms and 80 ms average to 100.
				long tt = t.endTime - t.startTime;
				if (tt > 0) {
					testTime.add(tt);
				}
			}
			if (testTime.size() == 0) {
				return 0;
			}
			long sum = 0;
			for (Long tt : testTime) {
				sum += tt;
			}
			return (int) (sum / testTime.size());

		}

		public int getPort() {
			return port;
		}

		private byte[] extractPayload(ByteBuffer packet, int offset) {
			// Offset 2 skips the TCP length prefix.
			byte[] rawPacket = Arrays.copyOfRange(packet.array(), offset, packet.limit());
			if (dnsEncoded) {
				rawPacket = decodeDns(rawPacket);
			}
			// Leading zero bytes are dropped only from de-obscured data.
			int skip = 0;
			if (obscureKey != null) {
				rawPacket = obscureIn(rawPacket, obscureKey);
				// skip leading zero bytes
				for (int i = 0; i < rawPacket.length; i++) {
					if (rawPacket[i] != 0) {
						break;
					}
					skip++;
				}
			}
			return Arrays.copyOfRange(rawPacket, skip, rawPacket.length);
		}

		public void printResult() {
			if (debug) {
				Log.v("TEST", toString());
				for (TestPacket t : packets.values()) {
					Log.v("TEST", "  " + t.getTestTime() + "ms");
				}
				Log.v("TEST", "  lost: " + (100 - getPercent()) + "%, ping:" + getAvgSpeed() + "ms");
			}
		}
	}

	private static class TestPacket {
		public long startTime = 0;
		public long endTime = 0;
		public boolean sent = false;

		public TestPacket(long start) {
			this.startTime = start;
		}

		/**
		 * -1 when the probe got no reply.
		 */
		public long getTestTime() {
			long tt = endTime - startTime;
			if (tt <= 0) {
				return -1;
			}
			return tt;
		}
	}

	public static class PingHost {
		private String host;
		private Map<Integer, PingPort> udpPorts = new HashMap<Integer, PingPort>();
		private Map<Integer, PingPort> tcpPorts = new HashMap<Integer, PingPort>();
		private boolean cancelled;
		/**
		 * Percent and average of the best finished port; while both are 0 the latency is -1,
		 * meaning no result yet.
		 */
		private int bestPercent = 0;
		private int bestSpeed = 0;
		/**
		 * Set by PingUtils.addHost; every broadcast from this host goes through it.
		 */
		private Context context;

		public PingHost(String host) {
			this.host = host;
		}

		public void addUdpPort(int port, String obscureKey, boolean dnsEncoded) {
			udpPorts.put(port, new PingPort(port, obscureKey, dnsEncoded, true));
		}

		public void addTcpPort(int port, String obscureKey) {
			tcpPorts.put(port, new PingPort(port, obscureKey, false, false));
		}

		public String getHost() {
			return host;
		}

		public Map<Integer, PingPort> getUdpPorts() {
			return udpPorts;
		}

		public Map<Integer, PingPort> getTcpPorts() {
			return tcpPorts;
		}

		public int getBestPercent() {
			return bestPercent;
		}

		public int getBestSpeed() {
			return bestSpeed;
		}

		public int getLatency() {
			return getPingLatency(bestPercent, bestSpeed);
		}

		private void sendPortStatus(int status, PingPort port) {
			Intent i = hostStatusIntent(status, host);
			i.putExtra("proto", port.udp ? "UDP" : "TCP");
			i.putExtra("port", port.port);
			i.putExtra("success", port.getPercent());
			i.putExtra("ping", port.getAvgSpeed());
			context.sendBroadcast(i);
		}

		/**
		 * Called once per host after the loop ends, so every port is either reported here or
		 * compared for best.
		 */
		private void sendHostResult() {
			for (PingPort udp : udpPorts.values()) {
				recordPortResult(udp);
			}
			for (PingPort tcp : tcpPorts.values()) {
				recordPortResult(tcp);
			}
			Intent i = hostStatusIntent(PING_HOST_DONE, host);
			i.putExtra("success", bestPercent);
			i.putExtra("ping", bestSpeed);
			context.sendBroadcast(i);
		}

		private void recordPortResult(PingPort pp) {
			if (debug) {
				pp.printResult();
			}
			// An unfinished port has had no PING_PORT_DONE from checkPorts, so it gets one now
			// with partial figures; finished ports were already reported.
			if (!pp.finished) {
				sendPortStatus(PING_PORT_DONE, pp);
			} else {
				int p = pp.getPercent();
				int s = pp.getAvgSpeed();
				int l = getPingLatency(p, s);
				// The first completed port is the best so far, since no result yet is -1.
				if (getLatency() < 0 || l < getLatency()) {
					bestPercent = p;
					bestSpeed = s;
				}
			}
		}

		/**
		 * Each port is marked finished and reported once, as soon as all its probes have replies;
		 * returns true only if no port is still unfinished, or at once if cancelled.
		 */
		private boolean checkPorts() {
			boolean done = true;
			if (!cancelled) {
				for (PingPort p : udpPorts.values()) {
					if (p.finished) {
					} else {
						if (p.checkDone()) {
							p.finished = true;
							sendPortStatus(PING_PORT_DONE, p);
						} else {
							done = false;
						}
					}
				}
				for (PingPort p : tcpPorts.values()) {
					if (p.finished) {
					} else {
						if (p.checkDone()) {
							p.finished = true;
							sendPortStatus(PING_PORT_DONE, p);
						} else {
							done = false;
						}
					}
				}
			}
			return done;
		}

		/**
		 * Each channel is registered for reads before it connects. A UDP port sends its first due
		 * probe at once, while a TCP port only begins connecting and sends later from pingTcp.
		 */
		private void openChannels(Map<Channel, PingPort> result, Selector selector) throws IOException {
			context.sendBroadcast(hostStatusIntent(PING_HOST_START, host));
			for (PingPort port : udpPorts.values()) {
				DatagramChannel channel =
					DatagramChannel.open();
				result.put(channel, port);
				sendPortStatus(PING_PORT_START, port);
				channel.configureBlocking(false);
				// Binding to null picks any free local port.
				channel.socket().bind(null);
				channel.register(selector, SelectionKey.OP_READ);
				// Connecting the datagram channel fixes its peer so plain read and write work.
				channel.connect(new InetSocketAddress(host, port.port));
				long time = port.getNextSeq();
				if (time != 0) {
					port.sendTestPing(channel, time);
				}
			}
			for (PingPort port : tcpPorts.values()) {
				SocketChannel channel = SocketChannel.open();
				result.put(channel, port);
				sendPortStatus(PING_PORT_START, port);
				channel.configureBlocking(false);
				channel.register(selector, SelectionKey.OP_READ);
				channel.connect(new InetSocketAddress(host, port.port));
			}

		}

	}

	public PingUtils(Context context) {
		this.context = context;
	}

	public void addHost(PingHost host) {
		// Hosts need the context to broadcast, so they must be added through here before a run.
		host.context = this.context;
		hosts.add(host);
	}

	/**
	 * Blocks the caller for up to about six seconds.
	 */
	public void startPing() {
		runPing();
	}

	public void startPingAsync() {
		// Results arrive only as broadcasts, or through getHosts after PING_FINISH.
		new Thread() {
			@Override
			public void run() {
				runPing();
			}
		}.start();
	}

	public List<PingHost> getHosts() {
		return hosts;
	}

	public static int getPingLatency(int successPercent, int ping) {
		if (ping <= 0 || successPercent <= 0) {
			return -1;
		}
		// Score is ping times f squared, where f is 1 plus the loss fraction: 80% success and 100
		// ms give f = 1.2 and 100 × 1.2 × 1.2 = 144. With no successes or no timing the result is
		// -1.
		double f = 1 + (100 - successPercent) / 100d;
		return (int) (f * (ping * f));
	}

	private static Intent statusIntent(int status) {
		Intent i = new Intent(BROADCAST_PING);
		i.putExtra("status", status);
		return i;
	}

	private static Intent hostStatusIntent(int status, String host) {
		Intent i = new Intent(BROADCAST_PING);
		i.putExtra("status", status);
		i.putExtra("host", host);
		return i;
	}


	/**
	 * Drains the channel until a read returns 0 (nothing pending, since it is non-blocking) or -1.
	 * Each UDP read is one datagram; each TCP read is parsed as a single length-prefixed reply.
	 */
	private void readResponses(SelectableChannel channel, PingPort cp, boolean udp) throws IOException {
		((Buffer) buffer).clear();
		int read;
		while (true) {
			read = 0;
			if (channel instanceof DatagramChannel) {
				read = ((DatagramChannel) channel).read(buffer);
			} else if (channel instanceof SocketChannel) {
				read = ((SocketChannel) channel).read(buffer);
			}
			if (read <= 0) {
				break;
			}
			((Buffer) buffer).flip();
			if (debug) {
				Log.v("TEST", cp + " readed:" + read + "\n"
					+ PingUtils.bytesToHex(buffer.array(), buffer.limit()));
			}
			byte[] b = cp.extractPayload(buffer, udp ? 0 : 2);
			if (debug) {
				Log.v("TEST", cp + " decoded:" + b.length + "\n"
					+ PingUtils.bytesToHex(b, b.length));
			}
			// Gives 0 when the reply cannot be recognised, which matches no probe key in normal
			// use.
			long seq = PingUtils.bytesToSeq(b);
			((Buffer) buffer).clear();
			if (debug) {
				if (debug)
					Log.v("TEST", cp + " Received:" + PingUtils.bytesToHex(PingUtils.longToBytes(seq), 8));
			}
			cp.updateResult(seq, System.currentTimeMillis());

		}
	}

	/**
	 * One round for a UDP port: send at most one due probe, then read replies. Errors are
	 * swallowed, so the port just stays unfinished.
	 */
	private void pingUdp(DatagramChannel channel, PingPort cp) {
		try {
			long time = cp.getNextSeq();
			if (time != 0) {
				cp.sendTestPing(channel, time);
			}
			readResponses(channel, cp, true);

		} catch (Throwable e) {
		}
	}

	/**
	 * Returns false after closing the channel on any error, so runPing cancels its key; the port
	 * stays unfinished and is reported with partial figures.
	 */
	private boolean pingTcp(SocketChannel channel, PingPort cp) {
		try {
			if (channel.isConnected()) {
				// Only one of send or read happens per call, so a TCP port alternates between
				// sending and reading across rounds.
				long time = cp.getNextSeq();
				if (time != 0) {
					cp.sendTestPing(channel, time);
				} else {
					readResponses(channel, cp, false);
				}
			} else {
				// The connection is finished by polling here, because the channels are registered
				// only for OP_READ.
				if (channel.isConnectionPending()) {
					if (channel.finishConnect()) {
						if (debug)
							Log.v("TEST", "Connected, local:" + channel.socket().getLocalSocketAddress()
								+ ", remote:" + channel.socket().getRemoteSocketAddress());
					}
				}

			}
			return true;
		} catch (Throwable e) {
			if (debug)
				Log.e("TEST", channel.socket().getRemoteSocketAddress() + ":" + e.getMessage());
			closeQuietly(channel);
			return false;
		}
	}

	private void runPing() {
		Selector selector = null;
		Map<Channel, PingPort> channels = new HashMap<Channel, PingPort>();
		context.sendBroadcast(statusIntent(PING_START));
		try {
			selector = Selector.open();
			registerHosts(channels, selector);
			// Overall deadline; select waits at most 1000 ms, so every channel is serviced at
			// least about once a second.
			long timeout = 6000;
			long closeTime = System.currentTimeMillis() + timeout;
			while (System.currentTimeMillis() < closeTime) {
				selector.select(1000);
				// Selected keys are ignored, because every channel is polled each round whether it
				// is ready or not.
				selector.selectedKeys().clear();
				for (Map.Entry<Channel, PingPort> entry : channels.entrySet()) {

					if (entry.getKey() instanceof DatagramChannel) {
						pingUdp((DatagramChannel) entry.getKey(), entry.getValue());
					} else if (entry.getKey() instanceof SocketChannel) {
						if (!pingTcp((SocketChannel) entry.getKey(), entry.getValue())) {
							((SocketChannel) entry.getKey()).keyFor(selector).cancel();
						}
					}
				}

				if (allDone()) {
					break;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				if (selector != null) {
					selector.close();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			for (Channel channel : channels.keySet()) {
				closeQuietly(channel);
			}
			// Runs in finally, so host results and PING_FINISH go out even after an exception.
			finishHosts();
			context.sendBroadcast(statusIntent(PING_FINISH));
		}
	}

	private void registerHosts(Map<Channel, PingPort> result, Selector selector) throws IOException {
		for (PingHost host : hosts) {
			host.openChannels(result, selector);
		}
	}

	private boolean allDone() {
		boolean allDone = true;
		for (PingHost host : hosts) {
			// No short-circuit: every host is checked, so all newly finished ports broadcast in
			// the same round.
			allDone = host.checkPorts() ? allDone : false;
		}
		return allDone;
	}

	private void finishHosts() {
		for (PingHost host : hosts) {
			host.sendHostResult();
		}
	}

	/**
	 * 14-byte probe: one opcode byte, the 8-byte big-endian sequence, then 5 zero bytes.
	 */
	public static ByteBuffer createRawPacket(long sendSeq) {
		byte[] seqBytes = PingUtils.longToBytes(sendSeq);
		byte[] icmpData = new byte[] { 0, 0, 0, 0, 0 };

		ByteBuffer packet = ByteBuffer.allocate(1 + seqBytes.length + icmpData.length);
		// opcode 7 in the upper five bits of the first byte
		packet.array()[0] = (7 << 3);
		System.arraycopy(seqBytes, 0, packet.array(), 1, seqBytes.length);
		System.arraycopy(icmpData, 0, packet.array(), 1 + seqBytes.length, icmpData.length);
		return packet;
	}

	private static native byte[] obscureOut(byte[] data, String key);

	private static native byte[] obscureIn(byte[] data, String key);

	private static native byte[] encodeDns(byte[] raw);

	private static native byte[] decodeDns(byte[] data);

	/**
	 * Reads the opcode from the top five bits; only types 5 and 8 with at least 22 bytes yield a
	 * sequence, taken from bytes 14 to 21, and anything else gives 0.
	 */
	private static long bytesToSeq(byte[] packet) {
		if (packet == null || packet.length == 0) {
			return 0;
		}
		byte type = (byte) (((packet[0]) >> 3) & 0xFF);
		if (type == 5 || type == 8) {
			if (packet.length < 14 + 8) {
				return 0;
			}
			byte[] data = Arrays.copyOfRange(packet, 14, 14 + 8);
			return bytesToLong(data);
		}
		return 0;

	}

	private static void closeQuietly(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static byte[] longToBytes(long x) {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		// ByteBuffer defaults to big-endian, matching bytesToLong.
		buffer.putLong(0, x);
		return buffer.array();
	}

	private static long bytesToLong(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		// Expects exactly 8 bytes; fewer would underflow getLong.
		buffer.put(bytes, 0, bytes.length);
		((Buffer) buffer).flip();
		return buffer.getLong();
	}

	private final static char[] hexDigits = "0123456789ABCDEF".toCharArray();

	/**
	 * len must not exceed bytes.length; each byte becomes three characters, e.g. {0x0A, 0xFF}
	 * gives "0A FF ".
	 */
	public static String bytesToHex(byte[] bytes, int len) {
		char[] hexChars = new char[len * 3];
		for (int j = 0; j < len; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 3] = hexDigits[v >>> 4];
			hexChars[j * 3 + 1] = hexDigits[v & 0x0F];
			hexChars[j * 3 + 2] = ' ';
		}
		return new String(hexChars);
	}

}
