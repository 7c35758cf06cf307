/*
 * Walks up from concreteClass to baseClass and records what each generic superclass is given. Each
 * type argument is resolved against the variables recorded one level lower. At the end, the wanted
 * parameter of baseClass is a single map lookup, turned into a Class by toClass. The class is
 * stateless, and every call builds its own map.
 */
package com.talbetro.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the type arguments a concrete class gives to a generic base class.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * Returns the class bound to the index-th type parameter of baseClass, as the class hierarchy
     * of concreteClass fills it in. Type variables of intermediate generic classes are followed,
     * so for {@code A extends B<String>}, {@code B<T> extends Base<Integer, T>}, index 1 gives
     * String.
     */
    public static Class<?> getGenericTypeParameterClass(Class<?> concreteClass, Class<?> baseClass, int index) {
        // Maps every type variable met on the way up to an argument that is already resolved.
        // Arguments are resolved as they are stored, so chains of any length need no second pass.
        Map<TypeVariable<?>, Type> bindings = new HashMap<>();
        Class<?> current = concreteClass;
        while (current != null && current != baseClass) {
            Type superType = current.getGenericSuperclass();
            Class<?> superClass = current.getSuperclass();
            if (superType instanceof ParameterizedType) {
                Type[] arguments = ((ParameterizedType) superType).getActualTypeArguments();
                TypeVariable<?>[] variables = superClass.getTypeParameters();
                for (int i = 0; i < variables.length; i++) {
                    Type argument = arguments[i];
                    // For the documented example, the first step binds B's T to String. The next
                    // step sees Base<Integer, T>, finds T in the map and stores String for Base's
                    // second variable rather than T.
                    if (argument instanceof TypeVariable && bindings.containsKey(argument)) {
                        argument = bindings.get(argument);
                    }
                    bindings.put(variables[i], argument);
                }
            }
            current = superClass;
        }
        // A null means the superclass chain ran out, at Object or at an interface, without meeting
        // baseClass. If concreteClass is baseClass itself, the loop never runs, the map stays
        // empty and toClass(null) throws.
        if (current == null) {
            throw new IllegalArgumentException(concreteClass.getName() + " does not extend " + baseClass.getName());
        }
        // An index outside baseClass's parameters throws ArrayIndexOutOfBoundsException. A raw
        // superclass on the way leaves variables unbound, which ends in toClass(null) throwing.
        return toClass(bindings.get(baseClass.getTypeParameters()[index]));
    }

    private static Class<?> toClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof TypeVariable) {
            // An unresolved variable falls back to its first bound, so <T extends Number> gives
            // Number and an unbounded T gives Object.
            return toClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        throw new IllegalArgumentException("No class for type " + type);
    }
}
