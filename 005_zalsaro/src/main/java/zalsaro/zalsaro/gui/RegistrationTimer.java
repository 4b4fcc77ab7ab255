package zalsaro.zalsaro.gui;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import zalsaro.zalsaro.format.Version;
import zalsaro.zalsaro.messages.Messages;

/**
 * Fetches the register, thanks and count addresses from the server. It then posts the queued open
 * and save messages to the count address, at most once per slot.
 */
class RegistrationTimer extends TimerTask {
    private URI registerUri; //Pagina di regitrazione del programma.
    private URI thanksUri; //Pagina di ringraziamento agli utenti che danno un contributo.
    private URI countUri; //Pagina che riceve le visite.
    private Properties registrationProps;
    private String[] messages = { null, null }; //Messaggi in attesa di essere inviati.
    private boolean foreignHost; //true se il programma è stato scaricato da un sito estraneo a ZalsaRo.
    private boolean localOnly; //true se il programma non è stato avviato da un browser o proviene da un sito estraneo.


    static final int OPEN_INDEX = 0;
    static final int SAVE_INDEX = 1;
    private static final String ID_KEY = "ID";
    private static final String PROPERTIES_TITLE = "ZalsaRo Registration Properties";
    //URL del server che fornisce gli indirizzi usati dal programma.
    private static final URI SERVER_URI = URI.create("http://www.drawing-server.example/zalsaro/server");
    //Richieste inviate al server.
    private static final String REGISTER_QUERY = "q=REGISTER";
    private static final String THANKS_QUERY = "q=THANKS";
    private static final String COUNT_QUERY = "q=COUNT";


    RegistrationTimer(Component parent, boolean isWebStart,
                      boolean isJApplet, JApplet applet) {
        //Verifica se il programma è stato scaricato dal sito ufficiale di ZalsaRo.
        checkHost(applet);
        //Crea l'etichetta dell'utente.
        String stage = isWebStart ? "w" : isJApplet ? "a" : "c";
        //Crea i messaggi da incatenare ai dati degli utenti.
        messages[OPEN_INDEX] = "o" + stage;
        messages[SAVE_INDEX] = "s" + stage;
        countUri = null;
        thanksUri = null;
        registerUri = null;
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        Date d = new Date(); //Data e ora attuali.
        String day = f.format(d); //Data senza le ore.
        long h = d.getTime();
        try {
            //Sottrae alla data le ore, ottenendo così i millisecondi passati
            //dall'inizio del giorno.
            h -= f.parse(day).getTime();
        } catch (ParseException ex) {
        }
        day += '@';
        day += Long.toString(h, 36);
        String defaultId = day + '.' + Locale.getDefault().getCountry();
        defaultId = defaultId.toLowerCase();
        //Carica il file contenente l'indice assegnato all'utente.
        registrationProps = Main.loadProperties(parent, new File(Main.getUserDataDir() + "registration.properties"),
                                                PROPERTIES_TITLE, ID_KEY, defaultId);
        schedule();
    }


    /**
     * A TimerTask can be scheduled only once, so a second call on the same instance throws
     * IllegalStateException. The timer thread is a daemon and does not keep the JVM alive.
     */
    private void schedule() {
        int msecs = 60000;
        Timer registrationTimer = new Timer(true);
        //Primo invio dopo due minuti, poi ogni minuto.
        registrationTimer.schedule(this, 2 * msecs/*ms*/, msecs/*ms*/);
    }


    /**
     * Each run retries every address still null. Once all addresses are known, cancel stops later
     * runs, but the open message is still attempted in this run.
     */
    @Override
    public synchronized void run() {
        fetchUris(REGISTER_QUERY, THANKS_QUERY, COUNT_QUERY);
        if (registerUri != null &&
            thanksUri != null &&
            countUri != null) {
            cancel();
        }
        postMessage(OPEN_INDEX);
    }


    //Se necessario, apre la pagina ove effettuare la registrazione del programma.
    void showRegister(JButton parent) {
        // Only the register address is fetched here. fetchUris is synchronized, so it never
        // overlaps a timer run on this object.
        fetchUris(REGISTER_QUERY, null, null);
        if (registerUri != null) {
            AboutDialog.browse(parent, registerUri);
        } else {
            JOptionPane.showMessageDialog(parent, Messages.getMessage("REGISTER_CONNECT"),
                                          parent.getText(), JOptionPane.INFORMATION_MESSAGE);
        }
    }


    //Apre la pagina di ringraziamento, se disponibile.
    void showThanks() {
        if (thanksUri != null) {
            AboutDialog.browse(null, thanksUri);
        }
    }


    //Recupera dal server gli indirizzi web usati da questo programma.
    private synchronized void fetchUris(String thisRegUri, String _thanksUri, String thisCountUri) {
        if (registerUri == null && thisRegUri != null) {
            URLConnection connection = openConnection(SERVER_URI);
            if (connection != null) {
                try {
                    String uriString = sendRequest(connection, thisRegUri);
                    if (uriString != null) {
                        registerUri = new URI(uriString);
                    }
                } catch (HttpRetryException ex) {
                    // On HttpRetryException, register and thanks fall back to LinkLabel.getUri().
                    // Count stays null.
                    registerUri = LinkLabel.getUri();
                } catch (URISyntaxException ex) {
                }
            }
        }
        if (thanksUri == null && _thanksUri != null) {
            URLConnection connection = openConnection(SERVER_URI);
            if (connection != null) {
                try {
                    String uriString = sendRequest(connection, _thanksUri);
                    if (uriString != null) {
                        thanksUri = new URI(uriString);
                    }
                } catch (HttpRetryException ex) {
                    thanksUri = LinkLabel.getUri();
                } catch (URISyntaxException ex) {
                }
            }
        }
        if (countUri == null && thisCountUri != null) {
            URLConnection connection = openConnection(SERVER_URI);
            if (connection != null) {
                try {
                    String uriString = sendRequest(connection, thisCountUri);
                    if (uriString != null) {
                        countUri = new URI(uriString);
                    }
                } catch (HttpRetryException ex) {
                } catch (URISyntaxException ex) {
                }
            }
        }
    }


    /**
     * Connects directly, bypassing any configured proxy. Any IOException, including
     * UnknownHostException, gives null.
     */
    private static URLConnection openConnection(URI connectionUri) {
        try {
            URL url = new URL(connectionUri.toString());
            URLConnection connection = url.openConnection(Proxy.NO_PROXY);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.connect();
            return connection;
        } catch (UnknownHostException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        }
    }


    /**
     * The queries are joined by '&' in UTF-8, so ("q=A", "q=B") sends "q=A&q=B". Each reply byte
     * becomes one char, so only single-byte text comes back intact. Only HttpRetryException
     * reaches the caller. An empty reply and every other I/O error give null.
     */
    private static String
        sendRequest(URLConnection connection, String... queryStrings) throws HttpRetryException {
        OutputStream outStream = null;
        InputStream inStream = null;
        try {
            outStream = connection.getOutputStream();
            for (int i = 0; i < queryStrings.length; ++i) {
                if (i > 0) {outStream.write('&');}
                outStream.write(queryStrings[i].getBytes("UTF-8"));
            }

            // The body must be fully written before getInputStream, which completes the request.
            inStream = connection.getInputStream();
            StringBuilder str = new StringBuilder();
            for (;;) {
                int ch = inStream.read();
                if (ch == -1) {break;}
                str.append((char)ch);
            }
            String string = str.toString();
            //Ignora la stringa vuota.
            return (string.isEmpty() ? null : string);
        } catch (HttpRetryException ex) {
            //Propaga la notifica al chiamante.
            throw ex;
        } catch (FileNotFoundException ex) {
            return null;
        } catch (SocketException ex) {
            return null;
        } catch (IOException ex) {
        } finally {
            try {
                if (inStream != null) {inStream.close();}
                if (outStream != null) {outStream.close();}
            } catch (IOException ex) {
            }
        }
        return null;
    }


    /**
     * Posts on a new thread so the caller does not wait on the network.
     */
    void sendMessage(int index) {
        sendInBackground(this, index);
    }


    private static void sendInBackground(RegistrationTimer timer, final int _index) {
        Runnable postMessage = new Runnable() {
            @Override
            public void run() {
                timer.postMessage(_index);
            }
        };
        new Thread(postMessage).start();
    }


    private void postMessage(int index) {
        // Does nothing until countUri is known. The slot is cleared before sending, so a failed
        // send is not retried.
        String msg;
        synchronized (this) {
            if (messages[index] == null || countUri == null) {return;}
            msg = messages[index];
            messages[index] = null;
        }
        OutputStream outStream = null;
        InputStream inStream = null;
        try {
            URL url = new URL(countUri.toString());
            URLConnection connection = url.openConnection(Proxy.NO_PROXY);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            // accept-language carries the locale name in Italian. user-agent carries
            // "java.version:" plus the Java version, then the OS name and architecture, separated
            // by ';'.
            connection.setRequestProperty("accept-language", Locale.getDefault().getDisplayName(Locale.ITALIAN));
            String sKeyName = "java.version";
            String states = sKeyName + ":" + System.getProperty(sKeyName) + ";" + System.getProperty("os.name") +
                            ";" + System.getProperty("os.arch");
            connection.setRequestProperty("user-agent", states);
            connection.connect();

            outStream = connection.getOutputStream();
            String id = registrationProps.getProperty(ID_KEY);
            // Example body: "SITE=ZalsaRo-<version>&NAME=<id>&MSG=oc".
            outStream.write(("SITE=ZalsaRo-" + Version.getCurrent() + "&NAME=" + id + "&MSG=" + msg).getBytes("UTF-8"));

            // Opening the input stream completes the exchange. The reply is never read.
            inStream = connection.getInputStream();
        } catch (IOException ex) {
        } finally {
            try {
                if (outStream != null) {outStream.close();}
                if (inStream != null) {inStream.close();}
            } catch (IOException ex) {
            }
        }
    }


    boolean getForeignHost() {
        return foreignHost;
    }


    boolean getLocalOnly() {
        return localOnly;
    }


    /**
     * No applet: localOnly true, foreignHost false. Code base unavailable: foreignHost true,
     * localOnly false. Host equal to either LinkLabel name, ignoring case: both false. Any other
     * host: both true.
     */
    private void checkHost(JApplet applet) {
        foreignHost = false;
        if (applet == null) {
            //Il programma non è eseguito come applet.
            localOnly = true;
            return;
        }
        localOnly = false;
        URL codeBaseUrl;
        try {
            codeBaseUrl = applet.getCodeBase();
        } catch (Exception ex) {
            //Impossibile ottenere l'indirizzo di origine.
            foreignHost = true;
            return;
        }
        String hostName = codeBaseUrl.getHost();
        if (hostName.compareToIgnoreCase(LinkLabel.getDisplayText()) == 0) {
            return;
        }
        if (hostName.compareToIgnoreCase(LinkLabel.getSiteName()) == 0) {
            return;
        }
        //Il programma è stato scaricato da un server esterno.
        foreignHost = true;
        localOnly = true;
    }
}
