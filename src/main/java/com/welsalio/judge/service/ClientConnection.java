/*
 * Represents one connected judge client. The constructor starts a listener thread that loops
 * reading serialized JudgeResult objects from the socket. For each result it removes the matching
 * task, marks the client idle (status 0) and passes the JSON to JudgeService.CallbackWork. Any
 * exception in that loop asks the service to closeConnection, which resends the client's
 * unanswered tasks. compareTo gives the load order JudgeService.getNextConn uses to choose a
 * client. The tasks map, keyed by run ID, is shared with the service through getTasks.
 */
package com.welsalio.judge.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/*
 * 测评客户端与服务端的连接
 */
public class ClientConnection implements Comparable<ClientConnection>{
	/* 连接数 */
	private static int ConnectionCounter=0;
	/* 每个连接应该有一个连接套接字 */
	private Socket socket;
	
	/* 每一个连接对接收测评机返回结果的收集线程 */
	private Thread listener;
	
	/* 该连接所属的测评服务 */
	private JudgeService belong;
	
	/* 为true时持续接收测评结果，关闭连接时置为false */
	private boolean running;
	
	/* 最近活动时间 */
	private Date lastAction;
	
	/* 该连接正在测评的题目数 */
	private int taskCounter;
	
	/* 该连接的字符串描述 */
	private String tag;
	/* 连接状态 */
	private int status;
	
	/* 等待测评结果的所有任务 */
	private Map<String,JudgeTask> tasks=new Hashtable<String,JudgeTask>();
	
	public ClientConnection(Socket socket, JudgeService belong) {
		// The counter wraps at one billion, so after 999999999 the next value is 0; it only makes
		// the tag differ between clients from the same host.
		ClientConnection.ConnectionCounter=(ClientConnection.ConnectionCounter+1)%1000000000;
		this.taskCounter=0;
		this.status=0;
		this.socket = socket;
		this.running=true;
		this.belong=belong;
		this.lastAction=new Date();
		// The tag is the host address, a colon and the counter value; JudgeService uses it as the
		// key in its connections map.
		this.tag=socket.getInetAddress().getHostAddress()+":"+ClientConnection.ConnectionCounter;
		listener = new Thread(new Runnable() {
			public void run() {
				receiveResult();
			}

		});
		// The listener runs before the service stores this connection, but its callbacks are
		// synchronized on the service, so they wait until waitingConnection has added and counted
		// it.
		listener.start();
		
	}
	
	/**
	 * Status 0 means idle and 1 means busy: JudgeTask.doWork sets 1, and the listener resets it to
	 * 0 on each result.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	public int getStatus() {
		return status;
	}
	/**
	 * 添加一个任务
	 * @param task
	 */
	public synchronized void addTask(JudgeTask task) {
		// taskCounter is the load figure compareTo uses, and lastAction breaks ties.
		taskCounter++;
		lastAction=new Date();
		tasks.put(task.getTag(), task);
	}
	
	/**
	 * 移除一个任务
	 * @param tag
	 */
	public synchronized void removeTask(String tag) {
		// Called on each received result and by JudgeTask.changeConnection when a task moves to
		// another client.
		taskCounter--;
		lastAction=new Date();
		tasks.remove(tag);
	}

	
	
	/**
	 * Returns the live map, so callers that reassign tasks while iterating must copy it first.
	 */
	public Map<String,JudgeTask> getTasks() {
		return tasks;
	}
	
	/* 获得该连接的测评机的套接字，对应测评机 */
	public Socket getSocket() {
		return socket;
	}
	
	/**
	 * 关闭连接，将占用的资源释放和关闭套接字
	 */
	public void close() {
		// Clearing running stops the loop, and closing the socket makes a pending read fail, so
		// the listener leaves its loop.
		try {
			running=false;
			socket.close();
			this.tasks.clear();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 收集评测机返回的测评结果
	 */
	private void receiveResult() {
		try {
			byte[] bytes;
			JudgeResult result;
			ObjectInputStream obj;
			while(running){
				bytes=Utils.receive(socket.getInputStream());
				// Resolution is limited to JudgeResult and String; any other class or any proxy
				// throws InvalidClassException, which ends the loop through the catch.
				obj=new ObjectInputStream(new ByteArrayInputStream(bytes)) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String name=desc.getName();
						if(!name.equals(JudgeResult.class.getName())&&!name.equals(String.class.getName())) {
							throw new InvalidClassException(name, "unexpected class in judge result");
						}
						return super.resolveClass(desc);
					}
					@Override
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("proxy", "unexpected class in judge result");
					}
				};
				result=(JudgeResult)obj.readObject();
				removeTask(result.tag);
				this.status=0;
				belong.CallbackWork(result.jsonResult, result.tag);
				
			}
		}catch(Exception e) {
			/* 说明测评机无法连接 */
			/* 将未测评的重新分配测评机 */
			this.belong.closeConnection(this.getTag());
		}
	}


	public String getTag() {
		return tag;
	}

	/* 比较两个客户端连接残留任务量 */
	public int compareTo(ClientConnection o) {
		// Idle clients sort before busy ones, then fewer tasks, then an earlier lastAction; for
		// example, two idle clients with 2 and 3 tasks compare as -1.
		if(this.status==0&&o.status==1) {
			return -1;
		}
		if(this.status==1&&o.status==0) {
			return 1;
		}
		if(this.taskCounter!=o.taskCounter) {
			return this.taskCounter<o.taskCounter?-1:1;
		}
		if(this.lastAction==o.lastAction) {
			return 0;
		}
		return this.lastAction.before(o.lastAction)?-1:1;
	}
	
	
}
