/*
 * Finds attendance clocks on the local network by multicast probe, then talks to a chosen one over
 * plain HTTP with Digest authentication to confirm its identity, page through its users, add or
 * update a user, and read clock events. Every device call goes through request, which sends once
 * without credentials to get the 401 challenge and resends with the header built by digest. send
 * allows only private IPv4 hosts and a fixed set of paths and methods. A discovered device is a
 * JSON object whose host, model and hardwareId later calls compare against the deviceInfo reply.
 */
package tech.elsaria.pos;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class AttendanceClock {
    /**
     * Accepts only a dotted IPv4 string in 10/8, 172.16/12 or 192.168/16: a first octet of 172
     * needs a second octet of 16 to 31, and a hostname or three-part string fails the length
     * check.
     */
    static boolean privateIP(String host) {
        String[] p = host.split("\\.");
        if (p.length != 4) return false;
        try {
            int[] b = new int[4];
            // Each part must be one to three digits, which keeps signs and spaces away from
            // parseInt; values above 255 are rejected.
            for (int i=0;i<4;i++) { if (!p[i].matches("[0-9]{1,3}")) return false; b[i]=Integer.parseInt(p[i]); if (b[i] > 255) return false; }
            return b[0] == 10 || b[0] == 172 && b[1] >= 16 && b[1] <= 31 || b[0] == 192 && b[1] == 168;
        } catch (Exception ignoring) { return false; }
    }

    /**
     * Returns the text of the first matching element, or an empty string when it is absent; the
     * content may not contain '<', so nested elements never match, and n enters the regex
     * unescaped.
     */
    static String field(String s, String n) {
        Matcher m = Pattern.compile("<" + n + ">([^<]*)</" + n + ">").matcher(s);
        return m.find() ? m.group(1) : "";
    }

    static JSONObject probe(String xml, String source) throws Exception {
        // Rejects before reading any fields: replies over 16384 characters, any DTD or entity
        // declaration, and anything without a ProbeMatch whose Types is inquiry; the probe sent by
        // discover has no ProbeMatch, so an echo of it is dropped.
        if (xml.length() > 16384 || xml.contains("<!DOCTYPE") || xml.contains("<!ENTITY") || !xml.contains("<ProbeMatch") || !field(xml, "Types").equals("inquiry")) return null;
        String host = field(xml, "IPv4Address"), model = field(xml, "DeviceDescription"), id = field(xml, "DeviceSN");
        // The advertised IPv4Address must equal the packet's source address and be private, so a
        // reply cannot point later calls at another host.
        if (!host.equals(source) || !privateIP(host) || !model.matches("(?i)DS-K1T321[A-Z0-9-]{0,30}") || !id.matches("[A-Za-z0-9._:-]{1,100}")) return null;
        return new JSONObject().put("provider", "hikvision").put("model", model).put("hardwareId", id).put("host", host).put("activated", field(xml, "Activated").equals("true"));
    }

    static List<JSONObject> discover(Context context) throws Exception {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Without this lock Wi-Fi filters incoming multicast; it is not reference-counted, so the
        // single release in finally frees it.
        WifiManager.MulticastLock lock = wifi.createMulticastLock("nxo-clock-discovery"); lock.setReferenceCounted(false); lock.acquire();
        Map<String, JSONObject> found = new LinkedHashMap<>();
        try (MulticastSocket socket = new MulticastSocket(null)) {
            // TTL 1 keeps the probe on the local segment, and the 300 ms timeout lets the receive
            // loop recheck its deadline.
            socket.setReuseAddress(true); socket.bind(new InetSocketAddress(37020)); socket.setSoTimeout(300); socket.setTimeToLive(1);
            byte[] request = ("<?xml version=\"1.0\"?><Probe><Uuid>"+UUID.randomUUID()+"</Uuid><Types>inquiry</Types></Probe>").getBytes(StandardCharsets.UTF_8);
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                if (!iface.isUp() || iface.isLoopback()) continue;
                boolean allowed = false;
                // An interface qualifies if any of its IPv4 addresses is private, so the probe
                // leaves only on such interfaces.
                for (InterfaceAddress address : iface.getInterfaceAddresses()) if (address.getAddress() instanceof Inet4Address && privateIP(address.getAddress().getHostAddress())) allowed = true;
                if (!allowed) continue;
                // An error on one interface is swallowed so the remaining interfaces still get the
                // probe.
                try { socket.joinGroup(new InetSocketAddress("239.255.255.250", 37020), iface); socket.setNetworkInterface(iface); socket.send(new DatagramPacket(request, request.length, InetAddress.getByName("239.255.255.250"), 37020)); } catch (IOException ignored) {}
            }
            // Listens for 3000 ms in total however many replies arrive.
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                // One byte more than probe's limit, so a reply that fills the buffer has length
                // 16385 and is rejected instead of parsed truncated.
                byte[] buffer = new byte[16385]; DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    JSONObject d = probe(new String(buffer,0,packet.getLength(),StandardCharsets.UTF_8), packet.getAddress().getHostAddress());
                    // Keyed by hardwareId|host, so a repeated reply replaces its entry while one
                    // serial on two hosts yields two entries; once 100 entries exist nothing more
                    // is stored.
                    if (d != null && found.size() < 100) found.put(d.getString("hardwareId")+"|"+d.getString("host"), d);
                } catch (SocketTimeoutException ignored) {}
            }
        } finally { lock.release(); }
        return new ArrayList<>(found.values());
    }

    static JSONObject resolve(Context context, String id) throws Exception {
        JSONObject match = null;
        // Runs a full discovery, then demands exactly one entry with this hardwareId; a second one
        // throws.
        for (JSONObject d : discover(context)) if (d.getString("hardwareId").equals(id)) { if (match != null) throw new IOException("Identidad duplicada del checador."); match = d; }
        if (match == null || !match.optBoolean("activated")) throw new IOException("No se encontró el checador vinculado en esta red."); return match;
    }

    /**
     * Two lowercase hex digits per byte, so MD5 gives 32 characters and SHA-256 gives 64.
     */
    static String hash(String algorithm, String value) throws Exception { byte[] d = MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8)); StringBuilder b=new StringBuilder(); for(byte x:d) b.append(String.format(Locale.US,"%02x",x&255)); return b.toString(); }
    /**
     * Backslashes are escaped before quotes so the added backslashes are not doubled again.
     */
    static String quote(String v) { return "\""+v.replace("\\","\\\\").replace("\"","\\\"")+"\""; }

    /**
     * Answers a Digest challenge with response =
     * H(H(user:realm:password):nonce:nc:cnonce:auth:H(method:uri)), accepting only MD5 or SHA-256,
     * a qop list containing auth, and both realm and nonce.
     */
    static String digest(String challenge, String user, String password, String method, String uri) throws Exception {
        if (!challenge.regionMatches(true,0,"Digest ",0,7)) throw new IOException("El equipo no ofrece Digest.");
        // Values may be quoted or bare; a repeated key keeps its last value.
        Map<String,String> p=new HashMap<>(); Matcher m=Pattern.compile("([\\w-]+)=(?:\"([^\"]*)\"|([^,\\s]+))").matcher(challenge.substring(7));
        while(m.find()) p.put(m.group(1), m.group(2)!=null?m.group(2):m.group(3));
        // No algorithm means MD5; hashing uses the normalised name while the header echoes the
        // challenge's own spelling.
        String algorithm=p.getOrDefault("algorithm","MD5"), algo = algorithm.equalsIgnoreCase("MD5") ? "MD5" : algorithm.equalsIgnoreCase("SHA-256") ? "SHA-256" : null;
        if (algo == null || !Arrays.asList(p.getOrDefault("qop","").split("\\s*,\\s*")).contains("auth") || !p.containsKey("realm") || !p.containsKey("nonce")) throw new IOException("Autenticación Digest no compatible.");
        // nc can stay 00000001 because request fetches a fresh challenge for every authenticated
        // call and answers it once.
        String cnonce=UUID.randomUUID().toString().replace("-",""), nc="00000001";
        String ha1=hash(algo,user+":"+p.get("realm")+":"+password), response=hash(algo,ha1+":"+p.get("nonce")+":"+nc+":"+cnonce+":auth:"+hash(algo,method+":"+uri));
        return "Digest username="+quote(user)+", realm="+quote(p.get("realm"))+", nonce="+quote(p.get("nonce"))+", uri="+quote(uri)+", response="+quote(response)+", algorithm="+algorithm+", qop=auth, nc="+nc+", cnonce="+quote(cnonce)+(p.containsKey("opaque")?", opaque="+quote(p.get("opaque")):"");
    }

    static String[] send(String host, String uri, String body, String authorization, String method) throws Exception {
        // Checked on every send: a private host, one of five exact paths including the query
        // string, and GET, POST or PUT; anything else throws before connecting.
        if (!privateIP(host) || !Arrays.asList("/ISAPI/System/deviceInfo","/ISAPI/AccessControl/AcsEvent?format=json","/ISAPI/AccessControl/UserInfo/Search?format=json","/ISAPI/AccessControl/UserInfo/Record?format=json","/ISAPI/AccessControl/UserInfo/Modify?format=json").contains(uri) || !Arrays.asList("GET","POST","PUT").contains(method)) throw new IOException("Destino local inválido.");
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host,80),2500); socket.setSoTimeout(7000); byte[] payload=body.getBytes(StandardCharsets.UTF_8);
            // HTTP/1.0 with Connection: close makes the device end the stream, which the read loop
            // needs to finish; content headers go out only with a non-empty body.
            String head=method+" "+uri+" HTTP/1.0\r\nHost: "+host+"\r\nConnection: close\r\n"+(authorization.isEmpty()?"":"Authorization: "+authorization+"\r\n")+(body.isEmpty()?"":"Content-Type: application/json\r\nContent-Length: "+payload.length+"\r\n")+"\r\n";
            socket.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8)); socket.getOutputStream().write(payload);
            ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] buffer=new byte[8192]; int n;
            // Reads to end of stream and throws once the total would pass 512000 bytes.
            while ((n=socket.getInputStream().read(buffer))!=-1) { if (out.size()+n>512000) throw new IOException("Respuesta demasiado grande."); out.write(buffer,0,n); }
            String raw=out.toString("UTF-8"), challenge="";
            int index=raw.indexOf("\r\n\r\n"); if(index<0) throw new IOException("Respuesta inválida."); String headers=raw.substring(0,index); String[] lines=headers.split("\r\n");
            // A later WWW-Authenticate line replaces an earlier one.
            for(String line:lines) if(line.toLowerCase(Locale.US).startsWith("www-authenticate:")) challenge=line.substring(line.indexOf(':')+1).trim();
            // Returns the status code token, the challenge or an empty string, and the body; a
            // status line HTTP/1.1 401 Unauthorized gives 401.
            return new String[]{headers.split(" ")[1],challenge,raw.substring(index+4)};
        }
    }

    /**
     * Re-renders an ISO instant in UTC with a numeric offset, so a value ending in Z comes out
     * ending in +00:00; any parse error becomes an IOException.
     */
    static String queryTime(String value) throws IOException {
        try {
            return DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssxxx", Locale.US).withZone(ZoneOffset.UTC).format(Instant.parse(value));
        } catch (Exception e) { throw new IOException("Fecha de consulta del checador inválida."); }
    }

    /**
     * Fetches deviceInfo with credentials and throws SecurityException unless serialNumber and
     * model equal the stored values; otherwise returns the same object.
     */
    static JSONObject verify(Context c, JSONObject known, String user, String password) throws Exception {
        String r = request(known.getString("host"), "/ISAPI/System/deviceInfo", "", user, password);
        if (!field(r,"serialNumber").equals(known.getString("hardwareId")) || !field(r,"model").equals(known.getString("model"))) throw new SecurityException("La identidad del checador cambió."); return known;
    }

    static JSONArray people(JSONObject device, String user, String password) throws Exception {
        String host=device.getString("host"), id=UUID.randomUUID().toString(); JSONArray out=new JSONArray(); int pos=0;
        // Pages of 30 under one searchID, advancing by the count actually returned; 20 pages cap
        // the list at 600 users, past which it throws rather than return a partial list.
        for(int page=0; page<20; page++) {
            JSONObject cond=new JSONObject().put("searchID",id).put("searchResultPosition",pos).put("maxResults",30);
            String raw=request(host,"/ISAPI/AccessControl/UserInfo/Search?format=json",new JSONObject().put("UserInfoSearchCond",cond).toString(),user,password);
            JSONObject response=new JSONObject(raw).optJSONObject("UserInfoSearch"); if(response==null) throw new IOException("Respuesta del padrón del checador no reconocida.");
            JSONArray users=response.optJSONArray("UserInfo"); int count=users==null?0:users.length();
            // Entries with an invalid employeeNo, a name over 100 characters or control characters
            // are skipped, not fatal.
            for(int i=0;i<count;i++) { JSONObject u=users.getJSONObject(i); String person=u.optString("employeeNo"), name=u.optString("name"); if(person.matches("[A-Za-z0-9_-]{1,64}") && name.length()<=100 && !name.matches(".*[\\x00-\\x1f].*")) out.put(new JSONObject().put("personId",person).put("name",name)); }
            // Stops on an empty page or once pos reaches totalMatches; a missing totalMatches
            // reads as 0, ending the loop after the first page.
            pos+=count; if(count==0 || pos>=response.optInt("totalMatches")) return out;
        }
        throw new IOException("Padrón del checador demasiado grande para sincronizar en una pasada.");
    }

    static String diagnostic(String response) {
        // Tries the JSON form first, then the XML element; an empty string means neither was
        // found.
        Matcher json=Pattern.compile("\\\"subStatusCode\\\"\\s*:\\s*\\\"([A-Za-z0-9_-]{1,64})\\\"").matcher(response); if(json.find()) return json.group(1);
        Matcher xml=Pattern.compile("<subStatusCode>([A-Za-z0-9_-]{1,64})</subStatusCode>").matcher(response); return xml.find() ? xml.group(1) : "";
    }

    static String queryError(String endpoint, String status, String response) {
        String step=endpoint.equals("/ISAPI/System/deviceInfo") ? "Identificación del checador" : "Consulta de marcaciones", code=diagnostic(response);
        return step+" rechazada (HTTP "+status+(code.isEmpty()?"":"; "+code)+").";
    }

    /**
     * Empty body means GET, otherwise POST.
     */
    static String request(String host,String uri,String body,String user,String password) throws Exception { return request(host,uri,body,user,password,body.isEmpty()?"GET":"POST"); }
    static String request(String host,String uri,String body,String user,String password,String method) throws Exception {
        // Credentials are checked before any network call; CR or LF in the user would break the
        // Authorization header.
        if(user.isEmpty()||user.length()>64||password.isEmpty()||password.length()>256||user.indexOf(13)>=0||user.indexOf(10)>=0)throw new IOException("Indica el acceso del checador."); String[] reply=send(host,uri,body,"",method);
        // The unauthenticated first send must return 401 to yield a challenge; any other status,
        // even 200, is reported as a failure.
        if(!reply[0].equals("401")) throw new IOException(queryError(uri,reply[0],reply[2])); reply=send(host,uri,body,digest(reply[1],user,password,method,uri),method);
        if(reply[0].equals("401")) throw new SecurityException("El checador rechazó el usuario o la contraseña (HTTP 401).");
        if(reply[0].equals("403")) throw new SecurityException("El usuario del checador no tiene permiso para esta consulta (HTTP 403).");
        // Only 200 returns the body; 401 and 403 become SecurityException, other codes IOException
        // with any subStatusCode.
        if(!reply[0].equals("200")) throw new IOException(queryError(uri,reply[0],reply[2])); return reply[2];
    }

    static Map<String,String> employeeInfo(String personId,String name,boolean active) throws Exception {
        if(personId==null||!personId.matches("[A-Za-z0-9_-]{1,64}")||name==null||name.trim().isEmpty()||name.length()>100||name.matches(".*[\\x00-\\x1f].*"))throw new IOException("Datos del empleado no válidos para el checador.");
        // An inactive person is sent with userType blackList rather than removed; the name is
        // trimmed.
        Map<String,String>u=new LinkedHashMap<>();u.put("employeeNo",personId);u.put("name",name.trim());u.put("userType",active?"normal":"blackList");return u;
    }

    static void syncPerson(JSONObject device,String user,String password,String personId,String name,boolean active)throws Exception{
        // employeeInfo validates first, so bad employee data fails before the device is contacted.
        JSONObject employee=new JSONObject(employeeInfo(personId,name,active));String host=device.getString("host"),id=UUID.randomUUID().toString();JSONObject cond=new JSONObject().put("searchID",id).put("searchResultPosition",0).put("maxResults",100);boolean exists=false;int pos=0;
        // Pages ask for 100, move by the count the device returns and stop once the person is
        // seen. Twenty pages cover at most 2000 users. Throwing on the last page, rather than
        // falling through to Record, avoids creating a user who may sit unscanned further on.
        for(int page=0;page<20;page++){cond.put("searchResultPosition",pos);String raw=request(host,"/ISAPI/AccessControl/UserInfo/Search?format=json",new JSONObject().put("UserInfoSearchCond",cond).toString(),user,password);JSONObject result=new JSONObject(raw).optJSONObject("UserInfoSearch");if(result==null)throw new IOException("No se pudo leer el padrón del checador.");JSONArray users=result.optJSONArray("UserInfo");int count=users==null?0:users.length();for(int i=0;i<count;i++)if(personId.equals(users.getJSONObject(i).optString("employeeNo")))exists=true;pos+=count;if(exists||count==0||pos>=result.optInt("totalMatches"))break;if(page==19)throw new IOException("El padrón del checador excede el límite seguro.");}
        // A person found in the search is updated with PUT on Modify; otherwise created with POST
        // on Record.
        String endpoint=exists?"/ISAPI/AccessControl/UserInfo/Modify?format=json":"/ISAPI/AccessControl/UserInfo/Record?format=json",body=new JSONObject().put("UserInfo",employee).toString(),method=exists?"PUT":"POST";
        // The reply must carry statusCode 1; a missing field counts as 0 and throws.
        String response=request(host,endpoint,body,user,password,method);JSONObject result=new JSONObject(response);if(result.optInt("statusCode",0)!=1)throw new IOException("El checador rechazó el cambio de usuario"+(diagnostic(response).isEmpty()?"":" ("+diagnostic(response)+")")+".");
    }

    /**
     * Confirms identity the same way verify does, then reads events from start until now.
     */
    static JSONArray read(JSONObject device, String user, String password, String start) throws Exception {
        String host=device.getString("host");
        String info=request(host,"/ISAPI/System/deviceInfo","",user,password);
        if(!field(info,"serialNumber").equals(device.getString("hardwareId")) || !field(info,"model").equals(device.getString("model"))) throw new SecurityException("La identidad del checador no coincide.");
        // end and searchId are fixed once, so every page queries the same window and search.
        JSONArray out=new JSONArray(); int pos=0; String end=Instant.now().toString(), searchId=UUID.randomUUID().toString();
        for(int page=0; page<20; page++) {
            // 50 events per page without pictures; 20 pages allow at most 1000 events before it
            // throws.
            JSONObject cond=new JSONObject().put("searchID",searchId).put("searchResultPosition",pos).put("maxResults",50).put("major",5).put("minor",0).put("startTime",queryTime(start)).put("endTime",queryTime(end)).put("picEnable",false);
            String raw=request(host,"/ISAPI/AccessControl/AcsEvent?format=json",new JSONObject().put("AcsEventCond",cond).toString(),user,password);
            JSONObject event=new JSONObject(raw).optJSONObject("AcsEvent"); if(event==null) throw new IOException("Respuesta de marcaciones no reconocida"+(diagnostic(raw).isEmpty()?"":" ("+diagnostic(raw)+")")+".");
            JSONArray items=event.optJSONArray("InfoList"); int count=items==null?0:items.length();
            // employeeNoString is preferred over employeeNo; minor 38, 75 and 1 map to
            // fingerprint, face and card, and any other minor leaves method empty so the event is
            // skipped.
            for(int i=0;i<count;i++){ JSONObject e=items.getJSONObject(i); String person=e.optString("employeeNoString",e.optString("employeeNo")), time=e.optString("time"), method=e.optInt("minor")==38?"fingerprint":e.optInt("minor")==75?"face":e.optInt("minor")==1?"card":"";
                // Skips events with another major, an invalid person id, an unmapped method, or a
                // time not ending in Z or a ±hh:mm offset.
                if(e.optInt("major")!=5||!person.matches("[A-Za-z0-9_-]{1,64}")||method.isEmpty()||!time.matches(".*(?:Z|[+-][0-9]{2}:[0-9]{2})$")) continue;
                // Unknown statuses become undefined; id is the SHA-256 of the JSON array [serialNo
                // or empty string, person, time, minor], so the same event read again gets the
                // same id.
                String status=e.optString("attendanceStatus");if(!Arrays.asList("checkIn","checkOut","breakOut","breakIn","overtimeIn","overtimeOut").contains(status))status="undefined";out.put(new JSONObject().put("id",hash("SHA-256",new JSONArray().put(e.has("serialNo")?e.get("serialNo"):"").put(person).put(time).put(e.optInt("minor")).toString())).put("personId",person).put("time",time).put("method",method).put("attendanceStatus",status));}
            // Same stop rules as people; reaching the twentieth page without them throws so the
            // caller can shorten the period.
            pos+=count; if(count==0||pos>=event.optInt("totalMatches")) break; if(page==19) throw new IOException("Demasiadas marcaciones. Reduce el período.");
        }
        return out;
    }
}
