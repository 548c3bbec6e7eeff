/*
 * Talks to the service's SOAP API over HttpURLConnection. Each typed public method hands a method
 * name and parameter pairs to call, which builds the envelope with the account's credentials,
 * POSTs it, parses the reply into a tree of Node objects and returns its return elements; single,
 * value and toRemoteFile turn those into one record, a trimmed string or a RemoteFile. search
 * takes a separate path: a GET with a query string whose reply a SAX SearchParser reads. Fields
 * are final and every request opens and disconnects its own connection, so calls share no state.
 */
package com.pribetro;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The service's API client. Each call is a SOAP 1.1 envelope POSTed to the connection URL with
 * the account's login and password; a SOAP fault becomes a ServerException with its faultstring,
 * and I/O and parse failures become a ClientException with the cause.
 */
public class Client {
    /**
     * Namespace of the method element in every request and prefix of the SOAPAction header, which
     * for login is this value followed by login.
     */
    private static final String NAMESPACE = "http://api.pribetro.com/";

    public static class ClientException extends Exception {
        private static final long serialVersionUID = 1L;

        public ClientException(Throwable cause) {
            super(cause);
        }
    }

    /** A page of public search results and the number of files that match in all. */
    public static class SearchResult {
        public PublicRemoteFile[] items;
        public int totalCount;
    }

    /** An element of an answer: its name, its text and its child elements. */
    static class Node {
        final String name;
        String text = "";
        final List<Node> children = new ArrayList<Node>();

        Node(String name) {
            this.name = name;
        }

        /**
         * First child with that name in document order, or null when none; names are local names
         * because namespace processing is on, so soap:Body is found as Body.
         */
        Node child(String childName) {
            for (Node child : children) {
                if (child.name.equals(childName)) {
                    return child;
                }
            }
            return null;
        }
    }

    private final String mUrl;
    private final String mLogin;
    private final String mPassword;
    private final String mAppId;

    private Client(String url, String login, String password, String appId) {
        mUrl = url;
        mLogin = login;
        mPassword = password;
        mAppId = appId;
    }

    /**
     * Each call builds a new client; with a null appId, requests carry no appId element.
     */
    public static Client getClient(String url, String login, String password, String appId) {
        return new Client(url, login, password, appId);
    }

    public void login() throws ServerException, ClientException {
        call("login");
    }

    public void signup() throws ServerException, ClientException {
        call("signup");
    }

    public RemoteFile getRoot() throws ServerException, ClientException {
        return toRemoteFile(single("getRoot"));
    }

    public boolean isAccountPremium() throws ServerException, ClientException {
        return Boolean.parseBoolean(value("isAccountPremium"));
    }

    public RemoteFile[] getItems(long folderId) throws ServerException, ClientException {
        // One RemoteFile per return element, in answer order; an answer with no return elements
        // gives an empty array, not an error.
        List<Node> records = call("getItems", "folderId", folderId);
        RemoteFile[] files = new RemoteFile[records.size()];
        for (int i = 0; i < files.length; i++) {
            files[i] = toRemoteFile(records.get(i));
        }
        return files;
    }

    public long createNewFolder(long parentId, String name) throws ServerException, ClientException {
        // The answer's trimmed text parsed as the new folder's id.
        return Long.parseLong(value("createNewFolder", "parentId", parentId, "name", name));
    }

    public RemoteFile getItemInfo(long id, boolean isFolder) throws ServerException, ClientException {
        return toRemoteFile(single("getItemInfo", "id", id, "isFolder", isFolder));
    }

    public long getMaxFileSize() throws ServerException, ClientException {
        return Long.parseLong(value("getMaxFileSize"));
    }

    public long getFreeSpace() throws ServerException, ClientException {
        return Long.parseLong(value("getFreeSpace"));
    }

    public boolean uploadStartedFileExists(long fileId) throws ServerException, ClientException {
        return Boolean.parseBoolean(value("uploadStartedFileExists", "fileId", fileId));
    }

    public String createUploadSessionKey(long parentDirId) throws ServerException, ClientException {
        return value("createUploadSessionKey", "parentDirId", parentDirId);
    }

    public Integer getNewFileDataCenter() throws ServerException, ClientException {
        return Integer.valueOf(value("getNewFileDataCenter"));
    }

    public String getUploadFormUrl(Integer dataCenter, String sessionKey) throws ServerException, ClientException {
        return value("getUploadFormUrl", "dataCenter", dataCenter, "sessionKey", sessionKey);
    }

    /** Announces a file to upload into the folder and returns its id. */
    public long uploadStartFile(long parentDirId, String fileName, long fileSize) throws ServerException, ClientException {
        return Long.parseLong(value("uploadStartFile", "parentDirId", parentDirId, "fileName", fileName, "fileSize", fileSize));
    }

    /** Ends the upload; the service checks the MD5 of the bytes it holds. */
    public void uploadFinishFile(long fileId, String md5) throws ServerException, ClientException {
        call("uploadFinishFile", "fileId", fileId, "md5", md5);
    }

    /** Copies the public file at url into the folder and returns the copy's id. */
    public long copyPublicFile(String url, long folderId) throws ServerException, ClientException {
        return Long.parseLong(value("copyPublicFile", "url", url, "folderId", folderId));
    }

    public void reportAbuse(String url, String name, String reason) throws ServerException, ClientException {
        call("reportAbuse", "url", url, "name", name, "reason", reason);
    }

    /**
     * Searches the public files: a GET to url with the request's fields, answered by a page of
     * results from offset and the total count.
     */
    public SearchResult search(String url, int offset, Integer sortType, Integer sortOrder, String name,
            String category, String extension, String sizeCriteria, String sizeValue, String origin,
            String videoPreviewFormat, boolean internalCall) throws ClientException {
        try {
            // name, category, extension, sizeCriteria, sizeValue and origin are URL-encoded as
            // UTF-8; the sort values, preview format and internal flag are appended as their plain
            // string forms.
            String query = "?offset=" + offset + "&sortType=" + sortType + "&sortOrder=" + sortOrder
                    + "&query=" + URLEncoder.encode(name, "UTF-8") + "&category=" + URLEncoder.encode(category, "UTF-8")
                    + "&extension=" + URLEncoder.encode(extension, "UTF-8")
                    + "&sizeCriteria=" + URLEncoder.encode(sizeCriteria, "UTF-8")
                    + "&sizeValue=" + URLEncoder.encode(sizeValue, "UTF-8") + "&origin=" + URLEncoder.encode(origin, "UTF-8")
                    + "&previewFormat=" + videoPreviewFormat + "&internal=" + internalCall;
            HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
            SearchParser parser = new SearchParser();
            // The inner finally closes the stream before the outer one disconnects, and both run
            // even when parsing throws.
            try {
                InputStream in = connection.getInputStream();
                try {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    factory.newSAXParser().parse(in, parser);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // The result is built only after parsing finishes, so a failure leaves no partial
            // result.
            SearchResult result = new SearchResult();
            result.items = parser.getResults();
            result.totalCount = parser.getTotalFilesCount();
            return result;
        } catch (IOException e) {
            throw new ClientException(e);
        } catch (SAXException e) {
            throw new ClientException(e);
        } catch (ParserConfigurationException e) {
            throw new ClientException(e);
        }
    }

    /** The text of the answer's single return element. */
    private String value(String method, Object... params) throws ServerException, ClientException {
        // Element text keeps surrounding whitespace, so a reply of " 42 " gives "42", which the
        // numeric getters then parse.
        return single(method, params).text.trim();
    }

    /** The answer's single return element; an answer without one is a parse failure. */
    private Node single(String method, Object... params) throws ServerException, ClientException {
        // Only the first return element counts; any further ones are ignored.
        List<Node> results = call(method, params);
        if (results.isEmpty()) {
            throw new ClientException(new XmlPullParserException("no return value in the answer to " + method));
        }
        return results.get(0);
    }

    private static RemoteFile toRemoteFile(Node record) {
        RemoteFile file = new RemoteFile();
        for (Node property : record.children) {
            file.setProperty(property.name, property.text);
        }
        return file;
    }

    /**
     * Sends one request, its parameters given as name and value pairs, and returns the answer's
     * return elements.
     */
    private List<Node> call(String method, Object... params) throws ServerException, ClientException {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
        // Order inside the method element: login, password, appId when set, then the caller's
        // pairs as given.
        body.append("<m:").append(method).append(" xmlns:m=\"").append(NAMESPACE).append("\">");
        appendParam(body, "login", mLogin);
        appendParam(body, "password", mPassword);
        if (mAppId != null) {
            appendParam(body, "appId", mAppId);
        }
        // params must alternate name and value, a String name at each even index and its value
        // after it, e.g. ("fileId", 7, "md5", m) yields a fileId element then an md5 element.
        for (int i = 0; i < params.length; i += 2) {
            appendParam(body, (String) params[i], params[i + 1]);
        }
        body.append("</m:").append(method).append("></soap:Body></soap:Envelope>");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            try {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                connection.setRequestProperty("SOAPAction", NAMESPACE + method);
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                // getInputStream throws for a status of 400 or more, so the error stream is read
                // instead; that lets a SOAP fault sent with an error status reach readAnswer and
                // become a ServerException.
                InputStream in = connection.getResponseCode() >= 400
                        ? connection.getErrorStream() : connection.getInputStream();
                // A reply with no body becomes an I/O failure carrying the status code.
                if (in == null) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                try {
                    return readAnswer(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new ClientException(e);
        } catch (XmlPullParserException e) {
            throw new ClientException(e);
        }
    }

    /**
     * Escapes &, < and > so a value can't break out of its element, e.g. "a<b" becomes a&lt;b; a
     * null value is written as the text null, numbers and booleans as their string forms.
     */
    private static void appendParam(StringBuilder body, String name, Object value) {
        body.append('<').append(name).append('>');
        String text = String.valueOf(value);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': body.append("&amp;"); break;
                case '<': body.append("&lt;"); break;
                case '>': body.append("&gt;"); break;
                default: body.append(c);
            }
        }
        body.append("</").append(name).append('>');
    }

    private static List<Node> readAnswer(InputStream in)
            throws XmlPullParserException, IOException, ServerException {
        XmlPullParser parser = Xml.newPullParser();
        // Local names from getName are what child("Body") and the Fault and return checks compare
        // against.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, "UTF-8");
        // Moves from the document start to the root start tag, so readNode begins on the envelope.
        parser.nextTag();
        Node envelope = readNode(parser);
        Node soapBody = envelope.child("Body");
        // Only the Body's first child element is read, as either the answer or the fault.
        if (soapBody == null || soapBody.children.isEmpty()) {
            throw new XmlPullParserException("no SOAP body in the answer");
        }
        Node answer = soapBody.children.get(0);
        if (answer.name.equals("Fault")) {
            Node faultString = answer.child("faultstring");
            // The message is the faultstring's untrimmed text, or null when the fault has none.
            throw new ServerException(faultString == null ? null : faultString.text);
        }
        List<Node> results = new ArrayList<Node>();
        for (Node child : answer.children) {
            if (child.name.equals("return")) {
                results.add(child);
            }
        }
        return results;
    }

    /**
     * Call with the parser on a start tag; returns with it on that element's end tag. Each nested
     * call consumes its own end tag, so the END_TAG that stops this loop belongs to this element.
     * Text pieces are joined with whitespace kept.
     */
    private static Node readNode(XmlPullParser parser) throws XmlPullParserException, IOException {
        Node node = new Node(parser.getName());
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                node.children.add(readNode(parser));
            } else if (event == XmlPullParser.TEXT) {
                node.text += parser.getText();
            } else if (event == XmlPullParser.END_DOCUMENT) {
                // A document ending before the element closes becomes a parse failure.
                throw new XmlPullParserException("unexpected end of the answer");
            }
        }
        return node;
    }
}
