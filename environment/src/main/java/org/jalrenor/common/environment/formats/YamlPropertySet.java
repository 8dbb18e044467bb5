package org.jalrenor.common.environment.formats;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

class YamlPropertySet implements PropertySet{

    private JsonNode root;

    public YamlPropertySet(InputStream source) throws IOException {
        // An empty document may give null or a node of size 0, and isEmpty treats both as empty.
        root = new YAMLMapper().readTree(source);
    }

    public YamlPropertySet() {
        root = null;
    }

    @Override
    public boolean isEmpty() {
        return root == null || root.size() == 0; // size will return 0 for all types except for arrays and objects
    }

    @Override
    public Optional<String> getProperty(String key) {
        if (this.isEmpty()) {
            return Optional.empty();
        }
        // Each dot becomes a pointer step, so a.b.c reads /a/b/c, and servers.0.host reads host in
        // the first array element.
        String dotsToSlashes = '/' + key.replace('.', '/');
        JsonNode n = root.at(dotsToSlashes); // missing pointer returns missing node, not exception
        // we support only values that can be converted to strings - if this is not an object nor a "null" value, return it.
        return n.isValueNode() && !n.isNull() ? Optional.of(n).map(JsonNode::asText) : Optional.empty();
    }


    @Override
    public Set<String> names() {

        if (this.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> result = new HashSet<>();
        collectNames(root, "", result);
        return result;
    }

    /**
     * A depth-first walk joins nested object keys with dots, so {a:{b:1}} gives a.b. Arrays count
     * as leaves and are named even though getProperty returns nothing for them, while an empty
     * object adds no name.
     */
    private void collectNames(JsonNode n, String prefix, Set<String> names) {
        for (Iterator<Map.Entry<String, JsonNode>> it = n.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> next = it.next();
            String newName = prefix + next.getKey();
            if (next.getValue().isObject()) {
                collectNames(next.getValue(), newName + '.', names);
            } else {
                // we're adding them even if they have a null, they might still be
                // potentially overridden by other sources
                names.add(newName);
            }
        }
    }
}
