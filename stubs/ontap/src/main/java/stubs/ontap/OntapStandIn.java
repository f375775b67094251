/*
 * A plain stand-in for the NetApp ONTAP storage cluster's REST API, so that the gateway can be
 * tried on one machine. It is no cluster: it keeps what is POSTed under each /api/... path in
 * memory and answers GET, PATCH and DELETE on those records, by uuid or by query.
 */
package stubs.ontap;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication
@RestController
public class OntapStandIn {
    private final Map<String, List<Map<String, Object>>> collections = new ConcurrentHashMap<>();

    @Value("${ontap.account}") String account;

    public static void main(String[] args) {
        SpringApplication.run(OntapStandIn.class, args);
    }

    @RequestMapping("/api/**")
    public synchronized ResponseEntity<Object> handle(HttpServletRequest request,
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestParam Map<String, String> query,
            @RequestBody(required = false) Map<String, Object> body) {
        if (!("Basic " + Base64.getEncoder().encodeToString(account.getBytes())).equals(authorization)) {
            return error(HttpStatus.UNAUTHORIZED, "wrong account");
        }
        String path = request.getRequestURI();
        String parent = path.substring(0, path.lastIndexOf('/'));
        String method = request.getMethod();
        boolean byUuid = collections.containsKey(parent) && !collections.containsKey(path);
        List<Map<String, Object>> records;
        if (byUuid) {
            // A record by its uuid.
            String uuid = path.substring(parent.length() + 1);
            records = new ArrayList<>(collections.get(parent));
            records.removeIf(record -> !uuid.equals(record.get("uuid")));
            if (records.isEmpty()) {
                return error(HttpStatus.NOT_FOUND, "entry doesn't exist");
            }
            path = parent;
        } else if (method.equals("POST")) {
            List<Map<String, Object>> collection = collections.computeIfAbsent(path, key -> new ArrayList<>());
            for (Map<String, Object> record : collection) {
                if (body.get("name") != null && body.get("name").equals(record.get("name"))
                        && Objects.equals(body.get("svm"), record.get("svm"))) {
                    return error(HttpStatus.CONFLICT, "duplicate entry: " + body.get("name") + " already exists");
                }
            }
            body.putIfAbsent("uuid", UUID.randomUUID().toString());
            collection.add(body);
            return new ResponseEntity<>(body, HttpStatus.CREATED);
        } else {
            records = new ArrayList<>(collections.getOrDefault(path, List.of()));
            records.removeIf(record -> !matches(record, query));
        }
        if (method.equals("GET")) {
            return ResponseEntity.ok(byUuid ? records.get(0) : Map.of("records", records, "num_records", records.size()));
        }
        if (method.equals("PATCH")) {
            // PATCH merges any body members into the matched records without checking them, while
            // ONTAP rejects members its API does not define.
            records.forEach(record -> record.putAll(body));
        } else if (method.equals("DELETE")) {
            collections.get(path).removeAll(records);
        }
        return ResponseEntity.ok(Map.of("num_records", records.size()));
    }

    // Every query field but fields= names a dotted path in the record that must hold its value.
    private boolean matches(Map<String, Object> record, Map<String, String> query) {
        for (Map.Entry<String, String> field : query.entrySet()) {
            Object value = record;
            for (String key : field.getKey().split("\\.")) {
                value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
            }
            // The fields= query is skipped here, so every stored member of each record comes back,
            // whereas ONTAP returns only the fields named in fields= besides a few key ones.
            if (!field.getKey().equals("fields") && !field.getValue().equals(String.valueOf(value))) {
                return false;
            }
        }
        return true;
    }

    private ResponseEntity<Object> error(HttpStatus status, String message) {
        return new ResponseEntity<>(Map.of("error", Map.of("message", message)), status);
    }
}
