/*
 * Wraps Java reflection in a small builder. Parameters are added as type and value pairs in call
 * order. execute then looks up a public method by its name and those exact types, and invokes it.
 */
package com.ixvotix.core;

import java.util.ArrayList;
import java.util.List;

public class ReflectionHelper {

    /**
     * Calls a method found by name and parameter types: on the target object, or a static method
     * of the class given to setStatic.
     */
    public static class MethodBuilder {
        private final Object m_target;
        private final String m_name;
        private Class<?> m_class;
        private final List<Class<?>> m_parameterTypes = new ArrayList<>();
        private final List<Object> m_parameters = new ArrayList<>();

        public MethodBuilder(String name) {
            this(null, name);
        }

        public MethodBuilder(Object target, String name) {
            m_target = target;
            m_name = name;
            // With no target, m_class stays null until setStatic is called, so execute needs one
            // of the two.
            m_class = target != null ? target.getClass() : null;
        }

        public MethodBuilder setStatic(Class<?> clazz) {
            m_class = clazz;
            return this;
        }

        public MethodBuilder addParameter(Class<?> type, Object value) {
            m_parameterTypes.add(type);
            m_parameters.add(value);
            return this;
        }

        public Object execute() throws Exception {
            // getMethod finds public methods, including inherited ones, and the types must match
            // the declared ones exactly: int.class, not Integer.class, for an int parameter. A
            // null target works only for static methods. Lookup failures, and exceptions thrown by
            // the method itself, propagate to the caller.
            return m_class.getMethod(m_name, m_parameterTypes.toArray(new Class<?>[0]))
                    .invoke(m_target, m_parameters.toArray());
        }
    }
}
