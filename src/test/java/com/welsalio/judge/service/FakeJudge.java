/*
 * Plays a judge machine in tests. Each instance opens a socket to the service on localhost:30000,
 * receives Java-serialized JudgeInfo objects framed by Utils, and sends serialized objects back
 * the same way. answer replies with a JudgeResult whose text is "result-" plus the rid, which is
 * the string the tests look for in their result queue.
 */
package com.welsalio.judge.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;

/*
 * 测试中扮演测评机，通过套接字连接本机30000端口的测评服务
 */
class FakeJudge {
	Socket socket;

	FakeJudge() throws Exception {
		socket=new Socket("localhost",30000);
		/* 等待服务登记该连接 */
		Thread.sleep(300);
	}

	/* 至多等待ms毫秒接收一个JudgeInfo，未收到返回null */
	JudgeInfo receive(int ms) throws Exception {
		// The timeout applies to each blocking read, so a frame that doesn't start within ms makes
		// this return null.
		socket.setSoTimeout(ms);
		try {
			return (JudgeInfo)new ObjectInputStream(new ByteArrayInputStream(Utils.receive(socket.getInputStream()))).readObject();
		} catch(SocketTimeoutException e) {
			return null;
		}
	}

	/**
	 * flush pushes the buffered object data into byt before it is copied out and sent as one
	 * frame.
	 */
	void send(Object object) throws Exception {
		ByteArrayOutputStream byt=new ByteArrayOutputStream();
		ObjectOutputStream obj=new ObjectOutputStream(byt);
		obj.writeObject(object);
		obj.flush();
		Utils.send(socket.getOutputStream(),byt.toByteArray());
	}

	void answer(JudgeInfo info) throws Exception {
		send(new JudgeResult(info.tag,"result-"+info.rid));
	}

	static JudgeInfo info(String rid) {
		return new JudgeInfo(1000,rid,"int main(){return 0;}",1,false,"tester",1000,1000);
	}

	static JudgeService startService(BlockingQueue<String> results) {
		// Every result string the service passes to the callback is appended to the test's queue.
		JudgeService service=new JudgeService(results::add);
		service.start();
		return service;
	}
}
