/*
 * Runs GeneralUtils and NetworkUtils together from the command line. It reads FILE as lines and as
 * raw bytes, then prints the line count, a checksum of the bytes, a context id derived from the
 * lines, and whether GeneralUtils is loaded. It then builds a client and a GET request for URL.
 * When both USER and PASSWORD are given it adds an Authorization header. It prints the response
 * code and body, or a formatted error message if the call throws.
 */
import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.boot.utils.EncodeUtils;
import com.cisco.mtagent.config.AgentConfiguration;
import com.cisco.mtagent.utils.GeneralUtils;
import com.cisco.mtagent.utils.NetworkUtils;

import java.nio.file.Files;
import java.util.List;

/** The library in use: reads FILE, then GETs URL, with Basic authentication when USER and PASSWORD are given. */
public class Example {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: Example FILE URL [USER PASSWORD]");
            return;
        }
        Logger logger = Logger.getLogger();
        GeneralUtils generalUtils = new GeneralUtils(new ReflectionUtils(), logger);
        NetworkUtils networkUtils = new NetworkUtils(logger, Controller.getController(), new AgentConfiguration(),
                new EncodeUtils());

        List<String> lines = generalUtils.readLinesFromFile(args[0]);
        // The file is read again as bytes because the checksum needs its exact content, while the
        // line list has lost the line breaks.
        byte[] bytes = Files.readAllBytes(generalUtils.pathsGetMethodWithWindowsCheck(args[0]));
        System.out.println("lines: " + lines.size());
        System.out.println("checksum: " + generalUtils.calculateChecksum(bytes));
        System.out.println("context id: " + generalUtils.getCurrentContextId(lines.toArray(new String[0])));
        System.out.println("GeneralUtils loaded: "
                + generalUtils.isClassLoaded(Example.class.getClassLoader(), GeneralUtils.class.getName()));

        boolean isSSL = args[1].startsWith("https:");
        // isSSL is passed as both flags. In NetworkUtilsTest, true as the first flag let a client
        // accept a self-signed certificate.
        Object client = networkUtils.getClient(isSSL, "example", isSSL);
        Object request = networkUtils.getRequestObject("GET", args[1], "text/plain", null);
        if (args.length > 3) {
            networkUtils.addHeader(request, "Authorization",
                    networkUtils.createBasicAuthenticationHeaderValue(args[2], args[3]));
        }
        try {
            Object response = networkUtils.executeCall(client, request);
            System.out.println("response code: " + networkUtils.getResponseCode(response));
            System.out.println(new String(networkUtils.getResponseBytes(response)));
            networkUtils.closeResponse(response);
        } catch (Exception e) {
            System.out.println(networkUtils.createErrorMessage(e, 0, null));
        }
    }
}
