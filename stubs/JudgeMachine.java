/*
 * 测评机的简易替身（stand-in），不是真正的测评机：不编译也不运行代码。
 * 连接测评服务，每收到一个 JudgeInfo 就回复一个 JudgeResult，其 json 由收到的 JudgeInfo 构造。
 * 用法: java -cp target/classes stubs/JudgeMachine.java [host] [port]
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import com.welsalio.judge.service.JudgeInfo;
import com.welsalio.judge.service.JudgeResult;
import com.welsalio.judge.service.Utils;
import com.welsalio.judge.service.ZeroByteException;

public class JudgeMachine {
	public static void main(String[] args) throws Exception {
		String host=args.length>0?args[0]:"localhost";
		int port=args.length>1?Integer.parseInt(args[1]):30000;
		try(Socket socket=new Socket(host,port)) {
			System.out.println("connected|"+host+":"+port);
			while(true) {
				JudgeInfo info=(JudgeInfo)new ObjectInputStream(new ByteArrayInputStream(Utils.receive(socket.getInputStream()))).readObject();
				System.out.println("receive-code|"+info.pid+"|"+info.rid+"|"+info.username);
				String json="{\"rid\":"+quote(info.rid)+",\"pid\":"+info.pid+",\"username\":"+quote(info.username)
						+",\"language\":"+info.language+",\"timeLimit\":"+info.timeLimit+",\"memoryLimit\":"+info.memoryLimit
						+",\"codeLength\":"+info.code.length()+"}";
				ByteArrayOutputStream byt=new ByteArrayOutputStream();
				ObjectOutputStream obj=new ObjectOutputStream(byt);
				obj.writeObject(new JudgeResult(info.tag,json));
				obj.flush();
				Utils.send(socket.getOutputStream(),byt.toByteArray());
			}
		} catch(ZeroByteException e) {
			System.out.println("service-closed");
		}
	}

	private static String quote(String s) {
		return "\""+s.replace("\\","\\\\").replace("\"","\\\"")+"\"";
	}
}
