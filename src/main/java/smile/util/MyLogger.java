package smile.util;

import java.io.FileOutputStream;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import smile.cti.client.ServiceManager;

/**
 * Singleton logger whose single worker thread drains the message queue into
 * ResourceStore.LOG_FILE; messages are accepted before startLogger but written only once the
 * worker runs.
 */
public class MyLogger implements Runnable 
{
	private static MyLogger myLogger;
	private String mVersion = "";
	private ExecutorService executorService;
	/**
	 * Bounded to 20000 entries; add throws once full, and addMessage catches that, so surplus
	 * messages are dropped with a printed stack trace.
	 */
	private final BlockingQueue<String> queueOfLogMessages = new ArrayBlockingQueue<String>(20000);
	private volatile boolean down = false;
	private ServiceManager serviceManager;
	
	public void setServiceManager(ServiceManager serviceManager) 
	{
		this.serviceManager = serviceManager;
	}
	

	private MyLogger() 
	{

	}
	
	/**
	 * устанавливаем имя версии
	 * @param vname -  имя версии приложения
	 */
	public MyLogger setVersionName(String vname) 
	{
		this.mVersion = vname;
		// Returns the static instance, not this, so after stopMyLogger has cleared it the chain
		// yields null.
		return myLogger;
	}

	
	/**
	 * стартуем поток логгера
	 */
	public void startLogger() 
	{
		executorService = Executors.newSingleThreadExecutor();
		executorService.execute(this);
	}

	
	/**
	 * получаем ссылку на экземпляр объекта
	 */
	public synchronized static MyLogger getInstance() 
	{
		if (myLogger == null) 
		{
			myLogger = new MyLogger();
		}

		return myLogger;
	}

	/**
	 * добавляем сообщение в очередь просто принимаем параметры
	 * @param tag - тэг
	 * @param str - сообщение
	 */
	public void toLog(String tag, String str) 
	{
		// Example: tag "CTI", version "1.2", text "up" gives "CTI 1.2: up" plus CRLF.
		addMessage(tag + " " + mVersion + ": " + str + "\r\n");
	}

	
	/**
	 * добавляем сообщение в очередь просто принимаем параметры
	 * @param str - сообщение
	 */
	public void toLog(String str) 
	{
		addMessage(str + "\r\n");
	}
	
	
	/**
	 * добавляем сообщение в очередь просто принимаем параметры
	 * @param str - сообщение 
	 */
	private void addMessage(String str) 
	{
		try 
		{

			// The shared SimpleDateFormat is called from every logging thread, so under its own lock.
			synchronized (ResourceStore.sdf) 
			{
				str = ResourceStore.sdf.format(new Date()) + "\t" + str;
			}

			queueOfLogMessages.add(str);

		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}

	
	/**
	 * Останавливаем поток логгера
	 */
	private void shutdown() 
	{
		down = true;
	}

	
	/**
	 * останавливаем этот объект
	 */
	public void stopMyLogger() 
	{
		if (myLogger != null) 
		{
			shutdown();
			// Clearing the field lets getInstance build a fresh logger, which needs its own
			// startLogger call.
			myLogger = null;
		}
	}

	
	/**
	 * сам поток, который постоянно читает очередь и отсылает файл
	 */
	@Override
	public void run() 
	{
		while (down == false) 
		{
			// Polls every 5 ms instead of blocking on take, so the loop can see the down flag.
			if (queueOfLogMessages.isEmpty() == false) 
			{
				String str = queueOfLogMessages.poll();
				if (str != null) 
				{
					sendToLog(str);
					if (serviceManager!= null)
					{
						// Called after every written line, so the log file is handed on once per
						// message.
						serviceManager.sendLogFile();
					}
				}
			}

			// выспались
			try 
			{
				Thread.sleep(5L);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		
		// Messages still queued at shutdown are discarded, not written.
		queueOfLogMessages.clear();
		if (executorService != null) 
		{
			executorService.shutdown();
			executorService = null;
		}
	}

	
	/**
	 * собственно отправка в файл
	 * 
	 * @param log
	 */
	private void sendToLog(String log) 
	{

		// логируем в файл
		try 
		{
			// Locks on the same File object as ResourceStore.getLog, so a line is never appended
			// while the file is being rotated.
			synchronized (ResourceStore.LOG_FILE) 
			{
				FileOutputStream fos = new FileOutputStream(ResourceStore.LOG_FILE, true);
				try 
				{
					// Uses the platform default charset.
					fos.write(log.getBytes());
				} 
				finally 
				{
					fos.close();
				}
			}
		} 
		catch (Exception e) 
		{
			System.out.println(log + " - " + e.getMessage());
		}

		System.out.println(log);
	}

}
