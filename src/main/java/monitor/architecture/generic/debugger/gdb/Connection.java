package monitor.architecture.generic.debugger.gdb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.locks.ReentrantLock;

import monitor.Logger;
import monitor.Util;

/**
 * Socket connection that is used to communicate with a GDB instance running
 * elsewhere.
 * 
 */
public class Connection
{
    /** Default TCP port number. */
    public static final int DEFAULT_TCP_PORT_NUMBER = 2399;

    /** The socket used to communicate with GDB when connected. */
    private Socket          gdbSocket               = null;

    /** The output writer. */
    private PrintWriter     gdbOut;

    /** The input reader. */
    private BufferedReader  gdbIn;

    /** Lock used to guard access to the connection when sending messages. */
    private ReentrantLock   lock                    = new ReentrantLock();

    /**
     * Attempt to connect with the GDB server at localhost.
     * 
     * @param gdbPort
     *            Value subtracted from DEFAULT_TCP_PORT_NUMBER to obtain the
     *            port number to connect to.
     * 
     * @return true if a connection to GDB has been established, false if it
     *         could not be established.
     */
    public boolean connect(int gdbPort)
    {
        // The argument is an offset below the default port: 0 gives 2399 and 1 gives 2398. A null
        // host makes Socket connect to the loopback address.
        return connect(null, Connection.DEFAULT_TCP_PORT_NUMBER - gdbPort);
    }

    /**
     * Attempt to connect with the GDB server using the specified remote host
     * address and port.
     * 
     * @param gdbHost
     *            The host name or IP address where GDB is located.
     * @param gdbPort
     *            The port number GDB is using.
     * 
     * @return true if a connection to GDB has been established, false if it
     *         could not be established.
     */
    public boolean connect(String gdbHost, int gdbPort)
    {
        // An existing connection is left untouched, and the call reports failure.
        if (isConnected())
        {
            return false;
        }

        try
        {
            this.gdbSocket = new Socket(gdbHost, gdbPort);
            this.gdbOut = new PrintWriter(this.gdbSocket.getOutputStream());
            this.gdbIn = new BufferedReader(new InputStreamReader(this.gdbSocket.getInputStream()));
        }
        catch (UnknownHostException e)
        {
            Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown host '" + gdbHost + "'. (" + e + ")");
            // Reset so that isConnected() stays false after a failed attempt.
            this.gdbSocket = null;
            return false;
        }
        catch (IOException e)
        {
            Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error creating socket (" + gdbHost + ":" + gdbPort + "). (" + e + ")");
            this.gdbSocket = null;
            return false;
        }
        Logger.log(DebuggerOutput.INFO, "Connection established to GDB server at " + (gdbHost == null ? "localhost" : gdbHost) + ":" + gdbPort);
        return true;
    }

    /**
     * Close the connection to GDB.
     */
    public void disconnect()
    {
        // Detach from the server and close the sockets.
        if (isConnected())
        {
            try
            {
                // If there's an operation in progress, send ctrl-c to
                // interrupt the operation.
                if (isBusy())
                {
                    // The interrupt goes out before the detach so that an operation still running
                    // on the server is stopped first.
                    sendCtrlC();
                }

                // Detach from the server.
                try
                {
                    sendCommand("D", false, false);
                }
                catch (ConnectionBusyException e)
                {
                    // Another command is pending; close the sockets anyway.
                }

                // Close the sockets.
                this.gdbIn.close();
                this.gdbOut.close();
                this.gdbSocket.close();
            }
            catch (Exception e)
            {
                // Ignore exceptions.
            }

            // Logged whether or not closing raised an exception; any exception is swallowed above.
            Logger.log(DebuggerOutput.INFO, "GDB server connection terminated.");
        }

        // Release the socket now that the connection has been terminated.
        this.gdbSocket = null;
    }

    /**
     * Get whether or not a GDB server is connected.
     * 
     * @return true if connected, false otherwise.
     */
    public boolean isConnected()
    {
        // The connection state is only whether a socket object is held.
        return (this.gdbSocket != null);
    }

    /**
     * Get whether or not a command is currently pending.
     * 
     * @return true if a command has been sent and a reply is pending, false
     *         otherwise.
     */
    public boolean isBusy()
    {
        // True while any thread holds the lock, which is the whole span of a sendCommand call.
        return this.lock.isLocked();
    }

    /**
     * Send a ctrl+C interrupt to GDB.
     */
    public void sendCtrlC()
    {
        // Byte 0x03 is sent raw, outside "$...#xx" packet framing. It does not take the lock, so
        // it can interrupt while a command is pending.
        this.gdbOut.print((char)3);
        this.gdbOut.flush();
    }

    /**
     * Send a message to GDB using the GDB Remote Serial Protocol (RSP).
     * 
     * @param command
     *            The message to send to GDB. This should be a GDB command
     *            string to send without the message framing or checksum.
     * 
     * @return The response message from GDB.
     * 
     * @throws ConnectionBusyException
     *             if messages can not currently be sent.
     */
    public String sendCommand(String command) throws ConnectionBusyException
    {
        // The default waits for both the '+' acknowledgement and a reply packet.
        return sendCommand(command, true, true);
    }

    /**
     * Send a message to GDB using the GDB Remote Serial Protocol (RSP).
     * 
     * @param command
     *            The message to send to GDB. This should be a GDB command
     *            string to send without the message framing or checksum.
     * @param checkAck
     *            Whether or not to check for the reply for an ACK.
     * @param waitForResponse
     *            Whether or not to wait for a response message from GDB.
     * 
     * @return The response message, "+" if no response was awaited, or null
     *         if the message could not be delivered.
     * 
     * @throws ConnectionBusyException
     *             if messages can not currently be sent.
     */
    public String sendCommand(String command, boolean checkAck, boolean waitForResponse) throws ConnectionBusyException
    {
        // Don't process the command if one is pending.
        if (!this.lock.tryLock())
        {
            // tryLock does not block, so a second caller fails at once instead of queuing behind
            // the pending command.
            throw new ConnectionBusyException();
        }

        try
        {
            // Compute the checksum for the message.
            int commandChecksum = computeChecksum(command);

            // Build the full GDB message using the RSP format.
            String message = "$" + command + "#" + Util.intToHex(commandChecksum, 2);

            // Send the message to GDB server.
            for (int i = 0; i < 3; i++)
            {
                // Send the command to GDB.
                this.gdbOut.print(message);
                // The packet is sent at most three times; only a '+' ends the retries early.
                this.gdbOut.flush();

                // Print the command being sent.
                Logger.log(DebuggerOutput.COMMAND, "<- " + message + (i == 0 ? "" : " (attempt #" + (i + 1) + ")"));

                // Wait for a response.
                if (!checkAck)
                {
                    // Without an acknowledgement check, the first send is final and no retry
                    // happens.
                    return waitForResponse ? receiveResponse() : "+";
                }

                // Wait for an ACK for the packet.
                try
                {
                    // Any byte other than '+', including '-' or end of stream (-1 cast to char),
                    // leads to a resend.
                    char ack = (char)this.gdbIn.read();
                    if (ack == '+')
                    {
                        // The message was received. Wait for the response if
                        // one is expected, or return a dummy successful result.
                        return waitForResponse ? receiveResponse() : "+";
                    }
                }
                catch (IOException e)
                {
                    Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error reading response from GDB. (" + e + ")");
                    // A read failure ends all retries at once.
                    return null;
                }
            }
        }
        finally
        {
            // The lock is released on every exit, including after the reply has been received.
            this.lock.unlock();
        }

        // If GDB could not receive the message, return null.
        return null;
    }

    /**
     * Wait for a response from GDB.
     * 
     * @return The GDB response string message, or null if an error occurred.
     */
    private String receiveResponse()
    {
        for (int i = 0; i < 3; i++)
        {
            try
            {
                int inChar = this.gdbIn.read();
                // Bytes before '$', such as a stray acknowledgement, are answered with '-' and use
                // up one of the three attempts.
                if ((char)inChar != '$')
                {
                    this.gdbOut.print('-');
                    this.gdbOut.flush();
                    continue;
                }

                // Start receiving the message.
                String message = "";
                do
                {
                    inChar = this.gdbIn.read();
                    // -1 means the stream ended before the '#' that ends the payload.
                    if (inChar == -1 || (char)inChar == '#')
                    {
                        break;
                    }
                    // Every payload character except '#' is kept, so the payload cannot contain
                    // '#'.
                    message += (char)inChar;
                }
                while (true);

                // Check for end of stream.
                if (inChar == -1)
                {
                    this.gdbOut.print('-');
                    this.gdbOut.flush();
                    continue;
                }

                // Read checksum.
                String sChecksum = "";
                // The two characters after '#' are the checksum as hexadecimal digits.
                sChecksum += (char)this.gdbIn.read();
                sChecksum += (char)this.gdbIn.read();
                int msgChecksum = Util.hexToInt(sChecksum);

                // Verify checksum.
                if (computeChecksum(message) != msgChecksum)
                {
                    // A checksum mismatch is answered with '-' so the server sends the packet
                    // again.
                    this.gdbOut.print('-');
                    this.gdbOut.flush();
                    continue;
                }

                // Acknowledge the packet.
                this.gdbOut.print('+');
                this.gdbOut.flush();

                // Print the response.
                Logger.log(DebuggerOutput.RESPONSE, "-> " + message);

                // Response received.
                return message;
            }
            catch (IOException e)
            {
                Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error reading response from GDB. (" + e + ")");
                return null;
            }
        }

        // Too many errors.
        return null;
    }

    /**
     * Compute the checksum for the specified string.
     * 
     * @param message
     *            The message to compute the checksum for.
     * 
     * @return The message checksum integer.
     */
    private int computeChecksum(String message)
    {
        // The checksum is the sum of the payload characters modulo 256. For example, "g" is 103,
        // or 0x67, which gives the packet "$g#67".
        int checksum = 0;
        for (int i = 0; i < message.length(); i++)
        {
            // Compute checksum.
            checksum += (int)message.charAt(i);
        }
        // Keeps the low 8 bits so the result always fits in two hex digits.
        checksum &= 0xFF;
        return checksum;
    }

}
