/*
 * Creates components lazily through registered reflective constructors and caches each created
 * instance by its full id. Ids have the form "name#instance"; the part before the last '#' selects
 * the registration, and the whole id is passed as the first constructor argument, followed by the
 * registered extra arguments. Repeated requests for one id return the same cached object.
 */
package monitor.ui;

import java.awt.Component;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class ComponentFactory  {
    public ComponentFactory() {
        componentMap = new HashMap<String, Component>();
        componentCreateMap = new HashMap<String, ComponentCreateInfo>();
    }

    public Component getComponent(String id) {
        // An id without '#' means instance 1, so "Memory" and "Memory#1" name the same component.
        if (id.lastIndexOf('#') == -1) {
            id += "#1";
        }

        Component c = componentMap.get(id);

        if (c != null) {
            return c;
        }

        // For "Memory#2" the key is "Memory"; different instance numbers share one registration
        // but get separate cached components.
        String key = id.substring(0, id.lastIndexOf('#'));
        ComponentCreateInfo createInfo = componentCreateMap.get(key);

        if (createInfo == null) {
            return null;
        }

        try {
            // The registered constructor must accept the id string first, then exactly the stored
            // arguments in order.
            Object[] params = new Object[createInfo.constructorParams.length + 1];

            params[0] = id;

            for (int i = 0; i < createInfo.constructorParams.length; i++) {
                params[i + 1] = createInfo.constructorParams[i];
            }

            c = (Component) createInfo.constructor.newInstance(params);
        } catch (Exception e) {
            throw new RuntimeException("Error instantiating component.", e);
        }

        // Only successful creations are cached; an unregistered name returns null and stores
        // nothing.
        componentMap.put(id, c);

        return c;
    }

    public void registerComponent(String id, Constructor constructor, Object... constructorParams) {
        // Registering a name again replaces its constructor, but components already cached are
        // still returned.
        componentCreateMap.put(id, new ComponentCreateInfo(constructor, constructorParams));
    }

    private Map<String, Component> componentMap;
    private Map<String, ComponentCreateInfo> componentCreateMap;

    private static class ComponentCreateInfo {
        public ComponentCreateInfo(Constructor constructor, Object... constructorParams) {
            this.constructor = constructor;
            this.constructorParams = constructorParams;
        }

        public final Constructor constructor;
        public final Object[] constructorParams;
    }
}
