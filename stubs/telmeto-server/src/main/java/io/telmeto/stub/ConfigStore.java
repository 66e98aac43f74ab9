// Stand-in for the Telmeto config server, which can't be had here; not a part of the SDK.
package io.telmeto.stub;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.json.JacksonJsonProvider;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;

import io.telmeto.sdk.system.GZip;
import io.telmeto.sdk.system.JsonPathUtil;
import io.telmeto.sdk.system.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.ClassPathResource;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the Telmeto config server: the team's config trees, loaded from data.json at start
 * and held in memory, so edits last until the stub stops. Paths are the SDK's full JsonPath paths
 * ($.rootAccount['apps']...['cfgs']['Config']['folder']...). A config is a tree of folders
 * (objects) and items ({"value": "text"}). Each edit either applies whole or throws
 * IllegalArgumentException and changes nothing.
 */
@Component
public class ConfigStore {
    private static final String VALUE = "value";

    private final ObjectMapper mapper = new ObjectMapper();
    private final SimpMessagingTemplate broker;
    private final DocumentContext data;
    private final String teamId;

    public ConfigStore(SimpMessagingTemplate broker) {
        this.broker = broker;
        Configuration json = Configuration.builder()
                .jsonProvider(new JacksonJsonProvider())
                .mappingProvider(new JacksonMappingProvider())
                .build();
        try (InputStream in = new ClassPathResource("data.json").getInputStream()) {
            data = JsonPath.using(json).parse(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        teamId = data.read("$.teamId");
        Log.initialized("[ConfigStore] [teamId: %s]", teamId);
    }

    /**
     * The config that a telmeto-id such as ['Server']['v1.0.0']['Dev']['Factory Settings'] names,
     * or null.
     */
    public synchronized Map<String, Object> config(String telmetoId) {
        List<String> parts = JsonPathUtil.bracketsAsList(telmetoId == null ? "" : telmetoId);
        if (parts.size() != 4) {
            return null;
        }
        try {
            return folder("$.rootAccount['apps']['%s']['rels']['%s']['envs']['%s']['cfgs']['%s']".formatted(parts.toArray()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The boot frame: the deflated JSON text [config, {"teamId": ...}].
     */
    public synchronized byte[] bootFrame(String telmetoId) {
        try {
            return GZip.compressDeflate(mapper.writeValueAsString(List.of(config(telmetoId), Map.of("teamId", teamId))));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Publishes JSON text on /topic/team/teamId/topic, as text/plain.
     */
    public void publish(String topic, Object answer) {
        try {
            String text = answer instanceof String str ? str : mapper.writeValueAsString(answer);
            broker.convertAndSend("/topic/team/%s/%s".formatted(teamId, topic), text);
            Log.debug("[ConfigStore publish] [%s] %s", topic, text);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    public Map<String, Object> parse(String json) {
        try {
            return mapper.readValue(json, Map.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Not a JSON object: " + e.getOriginalMessage());
        }
    }

    // SDK requests: each answer echoes the requestId.

    public synchronized Map<String, Object> saveItem(Map<String, Object> request) {
        Map<String, Object> folder = folder(text(request, "basePath"));
        String key = text(request, "key");
        String value = text(request, "value");
        Object oldKey = request.get("oldKey");
        if (oldKey == null || oldKey.toString().isBlank()) {
            folder.put(key, item(value));
        } else {
            item(folder, key).put(VALUE, value);
        }
        return answer(request, "basePath", "key", "value", "oldKey");
    }

    public synchronized Map<String, Object> createFolder(Map<String, Object> request) {
        Map<String, Object> parent = folder(text(request, "path"));
        String name = text(request, "folder");
        absent(parent, name);
        parent.put(name, new LinkedHashMap<>());
        Map<String, Object> answer = answer(request, "path");
        answer.put("folderName", name);
        return answer;
    }

    public synchronized Map<String, Object> renameFolder(Map<String, Object> request) {
        Map<String, Object> parent = folder(text(request, "parentPath"));
        String oldName = text(request, "oldFolderName");
        String newName = text(request, "newFolderName");
        subFolder(parent, oldName);
        absent(parent, newName);
        parent.put(newName, parent.remove(oldName));
        Map<String, Object> answer = answer(request, "oldFolderName", "newFolderName");
        answer.put("basePath", request.get("parentPath"));
        return answer;
    }

    public synchronized Map<String, Object> deleteFolder(Map<String, Object> request) {
        Map<String, Object> parent = folder(text(request, "basePath"));
        String name = text(request, "folderName");
        subFolder(parent, name);
        parent.remove(name);
        return answer(request, "basePath", "folderName");
    }

    // Edits made in the web app.

    public synchronized void webEdit(String topic, Map<String, Object> edit) {
        Map<String, Object> folder = folder(text(edit, "basePath"));
        switch (topic) {
            case "config-val-updated" -> item(folder, text(edit, "key")).put(VALUE, text(edit, "value"));
            case "config-key-created" -> {
                absent(folder, text(edit, "key"));
                folder.put(text(edit, "key"), item(""));
            }
            case "config-key-deleted" -> {
                item(folder, text(edit, "key"));
                folder.remove(text(edit, "key"));
            }
            case "config-key-renamed" -> {
                item(folder, text(edit, "oldKey"));
                absent(folder, text(edit, "newKey"));
                folder.put(text(edit, "newKey"), folder.remove(text(edit, "oldKey")));
            }
            default -> throw new IllegalArgumentException("Unknown topic: " + topic);
        }
    }

    private Map<String, Object> folder(String path) {
        Object node;
        try {
            node = data.read(path);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Path not found: " + path);
        }
        return asFolder(node, path);
    }

    private static Map<String, Object> subFolder(Map<String, Object> parent, String name) {
        return asFolder(parent.get(name), name);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asFolder(Object node, String name) {
        if (node instanceof Map<?, ?> map && !map.containsKey(VALUE)) {
            return (Map<String, Object>) map;
        }
        throw new IllegalArgumentException("Folder not found: " + name);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> item(Map<String, Object> folder, String key) {
        if (folder.get(key) instanceof Map<?, ?> map && map.containsKey(VALUE)) {
            return (Map<String, Object>) map;
        }
        throw new IllegalArgumentException("Key not found: " + key);
    }

    private static Map<String, Object> item(String value) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put(VALUE, value);
        return item;
    }

    private static void absent(Map<String, Object> folder, String name) {
        if (folder.containsKey(name)) {
            throw new IllegalArgumentException("Already exists: " + name);
        }
    }

    private static String text(Map<String, Object> message, String field) {
        Object value = message.get(field);
        if (value == null) {
            throw new IllegalArgumentException("Missing field: " + field);
        }
        return value.toString();
    }

    private static Map<String, Object> answer(Map<String, Object> request, String... fields) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("requestId", request.get("requestId"));
        for (String field : fields) {
            if (request.get(field) != null) {
                answer.put(field, request.get(field));
            }
        }
        return answer;
    }
}
