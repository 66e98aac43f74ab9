// Stand-in for the Telmeto config server, which can't be had here; not a part of the SDK.
package io.telmeto.stub;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the Telmeto config server: its health check, and one entry for the edits that its
 * web app makes (POST /api/web/config-val-updated and the other three key topics, with the JSON
 * body the SDK reads).
 */
@RestController
public class WebController {
    private final ConfigStore store;

    public WebController(ConfigStore store) {
        this.store = store;
    }

    @RequestMapping(path = "/ping", method = {RequestMethod.HEAD, RequestMethod.GET})
    public ResponseEntity<Void> ping() {
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/web/{topic}")
    public ResponseEntity<String> webEdit(@PathVariable("topic") String topic, @RequestBody String body) {
        try {
            store.webEdit(topic, store.parse(body));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(e.getMessage());
        }
        store.publish(topic, body);
        return ResponseEntity.noContent().build();
    }
}
