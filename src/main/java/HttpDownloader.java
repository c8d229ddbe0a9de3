/*
 * Downloads a URL body into memory on a worker thread driven by the command field: request stores
 * the URL and sets command 1, and run picks it up and calls connect, which opens the connection,
 * reads the body through readBody and closes everything. Progress goes to the static state (1
 * requested, 2 connecting, 4 reading, 5 failed, 6 done), and results go to data, failed and
 * bytesRead. The connection, input stream, busy flag and state are static, so all instances share
 * them. abort closes the open streams to end a running read.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpDownloader implements Runnable
{
  private static InputStream input;
  public String url;
  public int command;
  public boolean failed;
  public byte[] data;
  public int bytesRead;
  private Thread worker;
  private static final Object lock = new Object();
  public static HttpConnection connection;
  public static boolean busy;
  public static int state;
  public long timeoutMs;

  public HttpDownloader()
  {
    command = 0;
    timeoutMs = 60000L;
  }

  public final void start()
  {
    state = 0;
    worker = new Thread(this);
    worker.start();
  }

  private void connect(String url)
  {
    busy = true;
    String fullUrl = "http://" + url;
    if(url.startsWith("http://"))
    {
      fullUrl = url;
    }
    state = 2;
    if(connection != null)
    {
      try
      {
        connection.close();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      connection = null;
    }
    if(input != null)
    {
      try
      {
        input.close();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      input = null;
    }
    try
    {
      connection = (HttpConnection) Connector.open(fullUrl);
      input = connection.openInputStream();
      if(connection.getResponseCode() != HttpConnection.HTTP_OK)
      {
        failed = true;
        state = 5;
      }
      else
      {
        // getLength gives -1 when the server sends no length, which sends readBody to its
        // read-to-end branch.
        int len = (int) connection.getLength();
        readBody(input, len);
        state = 6;
      }
    }
    catch(Exception ex1)
    {
      failed = true;
      state = 5;
      return;
    }finally{
      // Runs after success and failure alike, so the streams are released and busy cleared after
      // every attempt.
      if(input != null) {
        try {
          input.close();
        }
        catch(Exception ex2) {
          ex2.printStackTrace();
        }
        input = null;
      }
      if(connection != null) {
        try {
          connection.close();
        }
        catch(Exception ex3) {
          ex3.printStackTrace();
        }
        connection = null;
      }
      busy = false;
    }

  }

  /**
   * With a positive length, reads at most that many bytes in 1024-byte chunks, stopping early at
   * end of stream or once abort sets failed; data may then be shorter than length.
   */
  public final void readBody(InputStream in, int length) throws Exception
  {
    state = 4;
    data = null;
    bytesRead = 0;
    if(length > 0) {
      byte[] chunk = new byte[1024];
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      while((bytesRead < length) && (!failed)) {
        int len = (length - bytesRead < 1024) ? length - bytesRead : 1024;
        len = in.read(chunk, 0, len);
        if(len == -1) {
          break;
        }
        body.write(chunk, 0, len);
        bytesRead += len;
      }
      data = body.toByteArray();
      try {
        body.close();
      } catch(Exception e) {
        e.printStackTrace();
      }
    } else {
      // Unknown length: reads to end of stream and takes the total as bytesRead.
      byte[] buffer = new byte[512];

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for(int l; (l = in.read(buffer)) != -1;) {
        out.write(buffer, 0, l);
      }

      data = out.toByteArray();
      bytesRead = data.length;
      try {
        out.close();
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }

  public final void abort() {
    command = 0;
    failed = true;
    if(input != null)
    {
      try {
        input.close();
      } catch(Exception e) {
        e.printStackTrace();
      }
      input = null;
    }
    if(connection != null)
    {
      try {
        connection.close();
      } catch(Exception e) {
        e.printStackTrace();
      }
      connection = null;
    }
    // Only resets when no connect is running; during one, failed stays set so the read loop ends.
    if(!busy) {
      reset();
    }
  }

  public final int getState() {
    return state;
  }

  public final void reset() {
    data = null;
    failed = false;
    bytesRead = 0;
  }

  /**
   * Command 1 runs one download on this thread and command 3 ends it; catching Throwable keeps the
   * loop alive after any error.
   */
  public final void run() {
    while(true) {
      try {
        if(command != 0) {
          switch(command) {
            case 1:
              command = 0;
              failed = false;
              state = 2;
              connect(url);
              break;
            case 3:
              command = 0;
              return;
          }

          Thread.sleep(20L);
        } else {
          try {
            Thread.sleep(100L);
          } catch(Exception e) {
          }
        }
      } catch(Exception e) {
        e.printStackTrace();
      } catch(Throwable e) {
        e.printStackTrace();
      }
    }
  }

  public final void request(String url) {
    synchronized(lock) {
      if(connection != null) {
        try {
          connection.close();
        } catch(Exception e) {
          e.printStackTrace();
        }
        connection = null;
      }
      // Closing the shared connection first ends any download in progress before the new one is
      // queued.
      state = 1;
      reset();
      command = 1;
      this.url = url;
      try {
        lock.notifyAll();
      }
      catch(Exception e) {
      }
    }
  }

  /**
   * Hands the body over once; a second call returns null until another download completes.
   */
  public final byte[] takeData() {
    byte[] d = data;
    data = null;
    return d;
  }
}
