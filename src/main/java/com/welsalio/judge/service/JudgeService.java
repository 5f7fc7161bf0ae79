/*
 * Accepts judge clients on port 30000 and dispatches submissions to them. judgeCode records each
 * task in waitingTask under its run ID. getNextConn sends the task to the lowest-ordered
 * connection, or parks it in waitingConnectionTask when no client is idle. Results arrive through
 * CallbackWork from the connection listener threads: an unanswered task's JSON goes to the
 * callback, the task is removed, and parked tasks are drained. start launches two threads, one
 * accepting sockets and one resending tasks older than JUDGE_TIMEOUT.
 */
package com.welsalio.judge.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * waitingCount counts idle clients. tasks is ordered by send time through JudgeTask.compareTo.
 * waitingTask holds every unanswered submission.
 */
public class JudgeService {
	/* 测评机端口 */
	private static final int PORT = 30000;
	/* 判题超时时长，2000毫秒 */
	private static final int JUDGE_TIMEOUT = 2000;
	/* 包含ID的测评客户 */
	private Map<String, ClientConnection> connections = new Hashtable<String, ClientConnection>();
    /* 空闲的测评客户数 */
	private int waitingCount;
	
	/* 服务套接字 */
	private ServerSocket serverSocket = null;
	/* 结果写回工作者 */
	private JudgeResultCallback work;
	/* 正在测评序列 */
	private Queue<JudgeTask> tasks = new PriorityBlockingQueue<JudgeTask>();
	/* 等待的测评序列*/
	private Map<String, JudgeTask> waitingTask = new Hashtable<String, JudgeTask>();
	
	/* 监听测评客户连接服务 */
	private Thread connectionListener;
	/* 评测任务检查服务 */
	private Thread taskListener;
	/* 正在等待分配评测机 */
	private Queue<JudgeTask> waitingConnectionTask = new LinkedBlockingQueue<JudgeTask>();

	/**
	 * 创建测评服务
	 * 
	 * @param callback : 提交结果后的回调函数
	 */
	public JudgeService(JudgeResultCallback callback) {
		this.work = callback;
		this.waitingCount=0;
	}
	
	public synchronized void closeConnection(String tag) {
		ClientConnection conn=connections.get(tag);
		// An idle client was counted in waitingCount, so losing it must lower the count.
		if(conn.getStatus()==0) {
			this.waitingCount--;
		}
		connections.remove(tag);
		/* 重新分配时会从原连接的任务表中移除任务，所以遍历副本 */
		Map<String, JudgeTask> _tasks=new Hashtable<String, JudgeTask>(conn.getTasks());
        for(Map.Entry<String, JudgeTask> task:_tasks.entrySet()) {
        	// A counter of 1 means the task is still in the timing queue, and presence in
        	// waitingTask means it is unanswered; answered tasks are skipped, and so are tasks the
        	// timeout check already handled.
        	if(task.getValue().getInQueueCounter()==1&&waitingTask.get(task.getKey())!=null) {
        		/* 先移出正在测评序列，重新分配会改变其开始时间 */
        		tasks.remove(task.getValue());
        		task.getValue().outQueue();
        		// This connection was already removed from the map, so it cannot be picked again;
        		// without an idle client the task is parked.
        		this.getNextConn(task.getValue());
        	}
        }
        conn.close();
		Utils.outWorkLog("service-close|"+conn.getTag());

	}
	
	private void getNextTask(){
		// Each dispatch lowers waitingCount, so the loop ends when clients or parked tasks run
		// out; parked tasks answered meanwhile are dropped.
		while(waitingCount>0&&!waitingConnectionTask.isEmpty()) {
			JudgeTask task=waitingConnectionTask.poll();
			if(waitingTask.get(task.getTag())!=null) {
				getNextConn(task);
			}
		}
	}

	public synchronized void CallbackWork(String jsonResult,String tag){
		// The client that sent this result has just gone idle.
		waitingCount++;
		Utils.outWorkLog("receive-result|"+tag);
		// When a task was resent and both clients answer, only the first answer reaches the
		// callback, because the tag is removed here.
		if(waitingTask.get(tag)!=null) {
			work.doWork(jsonResult);
			Utils.outWorkLog("remove-task|"+tag);
		    waitingTask.remove(tag);
		}
		getNextTask();
        
	}
	
	private synchronized void getNextConn(JudgeTask task) {
		ClientConnection conn=null;
		if(waitingCount==0){
			waitingConnectionTask.add(task);
			return ;
		}
		// Keeps the smallest connection by compareTo; on a tie the one met first stays.
		for(Map.Entry<String, ClientConnection> connection:connections.entrySet()) {
			ClientConnection con=connection.getValue();
			if(conn!=null&&conn.compareTo(con)<=0) {
				continue;
			}
			conn=con;
		}
		waitingCount--;
		// changeConnection detaches the task from its old client. doWork stamps startDate before
		// tasks.add, because the priority queue orders by that date.
		task.changeConnection(conn);
		task.doWork();
		tasks.add(task);
		task.inQueue();
	}
	
	/**
	 * 监听客户端连接请求
	 */
	private void waitingConnection() {
		while (true) {
			try {
				Socket socket = serverSocket.accept();
				// Locked so that result callbacks from the new client wait until it is stored and
				// counted.
				synchronized (this) {
					ClientConnection conn =new ClientConnection(socket,this);
					Utils.outWorkLog("service-connect|"+conn.getTag());
					connections.put(conn.getTag(), conn);
					waitingCount++;
					getNextTask();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 检查正在进行的任务：<br>
	 * 超时的任务移出队列，若尚未得到结果则重新分配给一台负载较少的测评机进行判题
	 */
	private void checkTaskState() {
		Date date;
		JudgeTask task;
		while (true) {
			// 检查所有任务
			date=new Date();
			synchronized (this) {
				// The head has the earliest startDate, so the scan stops at the first task that
				// has not expired.
				while ((task=tasks.peek())!= null) {
					/* 超时任务由总服务直接从队列中移除 */
					if (date.getTime() - task.getStartDate().getTime() >= JUDGE_TIMEOUT) {
						tasks.poll();
						task.outQueue();//删除队列
						// Resent only if it is unanswered and no longer queued.
						if(waitingTask.get(task.getTag())!=null&&!task.existInQueue()) {
							this.getNextConn(task);
						}
					} else {
						break;
					}
				}
			}
			try {
				// A task sent just after a check is first seen expired a check later, so it can
				// wait nearly twice JUDGE_TIMEOUT.
				Thread.sleep(JUDGE_TIMEOUT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 启动测评监听服务并创建相应线程
	 */
	public void start() {
		try {
			serverSocket = new ServerSocket(PORT);
			Utils.outWorkLog("server-start");
		} catch (IOException e1) {
			// If binding fails, neither thread is started.
			throw new UncheckedIOException(e1);
		}
		connectionListener=new Thread(new Runnable() {
			public void run() {
				waitingConnection();
			}
			
		});
		taskListener=new Thread(new Runnable() {
			public void run() {
				checkTaskState();
			}
			
		});
		connectionListener.start();
		taskListener.start();
	}
	
	/**
	 * 总服务判题入口
	 * @param code|提交的代码
	 */
	public void judgeCode(JudgeInfo code){
		
		
		// The JudgeTask constructor copies rid into info.tag. A run ID that is still pending is
		// ignored, but one that was already answered can be submitted again.
		JudgeTask task=new JudgeTask(code,null);
		if(waitingTask.get(task.getTag())==null) {
			waitingTask.put(task.getTag(), task);
			Utils.outWorkLog("judge-code|"+code.pid+"|"+code.rid);
			getNextConn(task);
		}

	}
	
	//测试
	public static void main(String[] args) {
		JudgeService service = new JudgeService(new TestCallback());
		service.start();
		for(int i=0;i<2;i++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The run IDs are "10" plus i, so "100" and "101", sent 1000 ms apart.
			service.judgeCode(new JudgeInfo(1000, "10"+i, "#include <stdio.h>\n" + 
					"int main ()\n" + 
					"{\n" + 
					"  int a,b;\n" + 
					"  while(scanf(\"%d%d\",&a,&b)!=EOF)\n" + 
					"  {\n" + 
					"  printf(\"%d\\n\",a+b);\n" + 
					"  }\n" + 
					"  return 0;\n" + 
					"}", 1, false, "demo_user",1000,1000));
		}
	}

}
