/*
 * Frames messages for the socket link with judges as a 4-byte big-endian length followed by the
 * payload. send writes both parts in one write call, and receive reads back exactly one frame, so
 * both ends must use this pair. outWorkLog prints timestamped log lines to standard output.
 */
package com.welsalio.judge.service;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * 工具类：工作日志与测评机之间的消息收发
 * 每条消息为4字节长度加上消息内容
 */
public class Utils {
	/**
	 * 输出一行工作日志，带发生时间
	 * @param log
	 */
	public static void outWorkLog(String log) {
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())+"|"+log);
	}

	/**
	 * 发送一条消息，长度与内容一次写出
	 * @param opt
	 * @param bytes
	 */
	public static void send(OutputStream opt, byte[] bytes) throws IOException {
		opt.write(ByteBuffer.allocate(4+bytes.length).putInt(bytes.length).put(bytes).array());
	}

	/**
	 * 阻塞直到收到一条完整的消息
	 * @param ipt
	 * @return 消息内容
	 * @throws ZeroByteException 消息前流已结束
	 */
	public static byte[] receive(InputStream ipt) throws IOException, ZeroByteException {
		DataInputStream din=new DataInputStream(ipt);
		int length;
		try {
			length=din.readInt();
		} catch (EOFException e) {
			// The stream ending before all four length bytes arrive becomes ZeroByteException; an
			// end inside the payload escapes from readFully as EOFException.
			throw new ZeroByteException();
		}
		byte[] bytes=new byte[length];
		din.readFully(bytes);
		return bytes;
	}
}
