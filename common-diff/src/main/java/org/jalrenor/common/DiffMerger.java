/*
 * Applies path-addressed diffs to an object graph through reflection on getters and setters,
 * changing the object in place. mergeDiffs runs repeated passes. In each pass internalApplyDiffs
 * groups diffs by the first "»"-separated path segment, and processChild sends each group one of
 * three ways: to a setter for leaf values, to element handling for maps and collections, or into
 * recursion on a nested object. Diffs whose references can't be resolved yet are returned as
 * skipped. Between passes the reference dictionary is rebuilt from the root object's
 * DiffReferenceable methods, so later passes can resolve objects created by earlier ones.
 * Placeholders such as "{0}" in paths are either rewritten to element keys or used as ordering
 * indexes for collections built in one step.
 */
package org.jalrenor.common;

import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.commons.lang3.reflect.TypeUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Abstract with a private constructor, so it is used only through its static methods.
 */
public abstract class DiffMerger {
    private DiffMerger() {
    }

    /**
     * Placeholder text; fieldKeyToEntity formats the parsed index back through it, so entity keys
     * always carry a plain decimal number.
     */
    static final String KEY_PLACEHOLDER_FORMAT = "{%d}";
    /**
     * Splits a field name like "items»{0}»id" into three groups: the text before the first "»"
     * ("items", which can't contain "»"), the placeholder digits ("0") and the remainder ("id").
     * The "»" after the closing brace is optional, so "tags»{3}" matches with an empty remainder.
     */
    private static final Pattern KEY_PLACEHOLDER_REGEX = Pattern.compile("^([^»]*)" + Pattern.quote("»{") + "(\\d+)" + Pattern.quote("}") + "[" + "»" + "]?(.*)$");
    private static final int BEFORE_KEY_PLACEHOLDER_GROUP = 1;
    private static final int KEY_PLACEHOLDER_GROUP = 2;
    private static final int AFTER_KEY_PLACEHOLDER_GROUP = 3;

    /**
     * Returns the same object it was given. Each pass reapplies only the diffs skipped by the
     * previous one. The loop stops once nothing is skipped, or when a rebuilt dictionary brings no
     * key missing from the one the pass used, because another pass could resolve nothing new. The
     * first pass runs with an empty dictionary, so any reference diff with a non-null value is
     * skipped there.
     */
    public static <T> T mergeDiffs(@Nonnull T object, Collection<ConfigNewData<?>> diffs) {
        Set<ConfigNewData> skipped = new HashSet<>(diffs);
        Map<String, Set<Object>> refsDict = new HashMap<>();
        Map<String, Set<Object>> prev;
        do {
            prev = refsDict;
            skipped = internalApplyDiffs(refsDict, object.getClass(), object, skipped);
            if (skipped.size() > 0) {
                // Rebuilt from the object's current state, so elements created in this pass can be
                // referenced in the next one.
                refsDict = initReferencesDictIfNeeded(object);
            }
        } while (skipped.size() > 0 && !prev.keySet().containsAll(refsDict.keySet()));
        // Leftover diffs here are reference values that matched no key in the final dictionary.
        if (skipped.size() > 0) {
            throw new IllegalArgumentException("Reference rules weren't found. " + skipped);
        }
        return object;
    }

    /**
     * Builds a key-to-objects map from every public method annotated DiffReferenceable, each
     * invoked with no arguments. A Map result contributes each entry under key.toString(). A
     * collection result contributes each element under the text form of its DiffKey method. Equal
     * keys from different methods are merged into one set, and refValueForObject later picks among
     * them by type. Any other return value, null included, raises IllegalStateException.
     */
    private static <T> Map<String, Set<Object>> initReferencesDictIfNeeded(T object) {
        return MethodUtils.getMethodsListWithAnnotation(object.getClass(), DiffReferenceable.class).stream()
                .map(method -> ExceptionUtils.wrapException(() -> Pair.of(method, method.invoke(object))))
                .flatMap(pair -> {
                    Object listOrMap = pair.getRight();
                    if (listOrMap instanceof Map) {
                        return ((Map<?, ?>) listOrMap).entrySet().stream()
                                .map(entry ->
                                        Pair.of(entry.getKey().toString(), entry.getValue()));
                    } else if (listOrMap instanceof Collection) {
                        // The element type comes from the declared generic return type, e.g.
                        // List<Item> gives Item, whose DiffKey method is then found once for all
                        // elements.
                        Type[] genericTypes = ((ParameterizedType) pair.getLeft().getGenericReturnType()).getActualTypeArguments();
                        Method keyMethod = findKeyMethod(findParameterType(genericTypes[0]));
                        // Concatenating "" turns a null key into the text "null" instead of
                        // failing.
                        return ((List<?>) listOrMap).stream().map(entry -> ExceptionUtils.wrapException(() -> Pair.of(keyMethod.invoke(entry) + "", entry)));
                    }
                    throw new IllegalStateException(DiffReferenceable.class.getSimpleName() + " must be over list or map return type");
                })
                .collect(Collectors.toMap(Pair::getLeft, pair -> ImmutableSet.of(pair.getRight()), DiffMerger::combineSets));
    }

    /**
     * Applies diffs whose field names are relative to object. The declared type clazz must carry
     * GenerateDiffFunction, and methods are read from its default implementation when that is a
     * subtype. Returns the diffs it could not apply, with field names made relative to object
     * again: a skipped child diff with prefix context "a" and field "b" comes back as field "a»b".
     */
    private static <T> Set<ConfigNewData> internalApplyDiffs(Map<String, Set<Object>> refsDict, Class<?> clazz, T object, Collection<ConfigNewData> diffs) {
        Class<?> impl = findImpl(clazz);
        Map<String, Set<ConfigNewData>> fieldNameToDiff = DiffUtils.diffForField(diffs, ConfigNewData::getFieldName);
        Map<String, Set<ConfigNewData>> firstLevel = compressFieldsToFirstLevel(fieldNameToDiff);
        // getMethods yields public methods, inherited ones included, so the getters and setters
        // used here must be public.
        Method[] allMethods = impl.getMethods();
        return firstLevel.entrySet().stream()
                .flatMap(entry -> {
                    // A top-level "$$new" group is dropped without effect, while an empty key or a
                    // null target throws.
                    if (assertValidKeyAndObject(object, entry)) return Stream.empty();
                    Method getter = findGetter(allMethods, entry.getKey());
                    return processChild(refsDict, impl, object, entry.getKey(), entry.getValue(), allMethods, getter).stream();
                })
                .map(newData -> new ConfigNewData<>((StringUtils.isEmpty(newData.getPrefixContext()) ? "" : newData.getPrefixContext() + "»") + newData.getFieldName(), newData.getNewValue()))
                .collect(Collectors.toSet());
    }

    /**
     * Throws for an empty key or a null target object. Returns true only for the key "$$new",
     * which tells the caller to drop that group.
     */
    private static <T> boolean assertValidKeyAndObject(T object, Map.Entry<String, Set<ConfigNewData>> entry) {
        if (StringUtils.isEmpty(entry.getKey())) {
            throw new IllegalArgumentException("Key must not be empty");
        } else if (object == null) {
            throw new IllegalStateException("Object for key " + entry.getKey() + " is empty");
        }
        if (entry.getKey().equals("$$new")) {
            return true;
        }
        return false;
    }

    /**
     * Requires GenerateDiffFunction on clazz and returns its defaultImpl when that class is
     * assignable to clazz, otherwise clazz itself. This serves both method lookup and
     * instantiation, so an interface type still yields a concrete class when defaultImpl names
     * one.
     */
    private static Class<?> findImpl(Class<?> clazz) {
        if (clazz.getAnnotation(GenerateDiffFunction.class) == null)
            throw new IllegalStateException("Class " + clazz.getName() + " must be annotated with " + GenerateDiffFunction.class.getSimpleName());
        Class<?> impl = clazz;
        Class<?> defaultImpl = clazz.getAnnotation(GenerateDiffFunction.class).defaultImpl();
        if (ClassUtils.isAssignable(defaultImpl, clazz))
            impl = defaultImpl;
        return impl;
    }

    /**
     * Picks the handling for all diffs of one key from the getter. References, leaf types and a
     * single "$$deleted" diff go through the setter. Map and Collection getters go to element
     * handling. Anything else is treated as a nested object and handled by recursion. Returns
     * skipped diffs.
     */
    @SuppressWarnings("unchecked")
    private static <T> Set<ConfigNewData> processChild(Map<String, Set<Object>> refsDict, Class clazz, T object, String key, Set<ConfigNewData> value, Method[] allMethods, Method getter) {
        Class<?> param = getter.getReturnType();

        Set<ConfigNewData> referencedValue = value;
        boolean isReference = getter.getAnnotation(DiffReference.class) != null;
        if (isReference) {
            // When no diff resolves, the whole group goes back unchanged as skipped, so a later
            // pass can retry it with a rebuilt dictionary.
            referencedValue = parseReference(refsDict, key, value, getter.getGenericReturnType());
            if (referencedValue.isEmpty()) return value;
        }

        // A deleted leaf uses the setter even for a nested object type, since convertPrimitive
        // leaves non-primitive types alone. For example, field "child»$$deleted" with a null value
        // under key "child" sets child to null.
        if (isReference || isPrimitiveOrWrapper(param, getter) || isDeletedLeaf(referencedValue, key)) {
            Method setter = findSetter(allMethods, key);
            // The signature string, like "Config#setName", appears only in error messages.
            return handlePrimitive(refsDict, referencedValue, diff -> invokeSetter(object, diff, setter), clazz.getSimpleName() + "#" + setter.getName(), setter.getParameterTypes()[0], setter, isReference);
        } else if (ClassUtils.isAssignable(param, Map.class) || ClassUtils.isAssignable(param, Collection.class)) {
            // The existing map or collection is changed in place; it is only read through the
            // getter, never replaced.
            Object childObject = ExceptionUtils.wrapException(() -> getter.invoke(object));
            return withPrefixContext(value, handleMapOrCollection(refsDict, referencedValue, getter, param, key, childObject));
        } else {
            String signature = object.getClass().getSimpleName() + "#" + getter.getName();
            Object childObject = ExceptionUtils.wrapException(() -> getter.invoke(object), signature);
            // A missing child is created from the setter's parameter type (or that type's default
            // implementation) and then read back through the getter. This way the recursion works
            // on whatever instance the object actually holds.
            if (childObject == null) {
                Method setter = findSetter(allMethods, key);
                Object newChildObject = initObjectForType(setter.getParameterTypes()[0], key);
                ExceptionUtils.wrapException(() -> setter.invoke(object, newChildObject));
                childObject = ExceptionUtils.wrapException(() -> getter.invoke(object), signature);
            }
            // Child diffs take key as prefix context and lose the leading "key»", so
            // "address»city" becomes field "city" under prefix "address".
            Set<ConfigNewData> childDiffs = referencedValue.stream().map(diff -> new ConfigNewData(key, removeFieldPrefix(diff, key), diff.getNewValue())).collect(Collectors.toSet());
            // The recursion uses the getter's declared type, not the child's runtime class, for
            // the annotation check and method lookup.
            return withPrefixContext(value, internalApplyDiffs(refsDict, param, childObject, childDiffs));
        }
    }

    private static Set<ConfigNewData> withPrefixContext(Set<ConfigNewData> value, Set<ConfigNewData> skipped) {
        // Diffs skipped below come back relative to this object, so they take this level's prefix
        // context and keep the outer field names on the way up.
        String prefixContext = value.iterator().next().getPrefixContext();
        return skipped.stream().map(diff -> new ConfigNewData<>(prefixContext, diff.getFieldName(), diff.getNewValue())).collect(Collectors.toSet());
    }

    /**
     * True only for a group of exactly one diff that has a null value and whose field name, after
     * removing "key»", is "$$deleted". A group with more diffs for the same key falls through to
     * the other branches.
     */
    private static boolean isDeletedLeaf(Set<ConfigNewData> referencedValue, String key) {
        if (referencedValue.size() != 1) {
            return false;
        }
        ConfigNewData next = referencedValue.iterator().next();
        if (next.getNewValue() == null && "$$deleted".equals(removeFieldPrefix(next, key))) {
            return true;
        }
        return false;
    }

    /**
     * Resolves each diff's value through refsDict. A diff is kept if its original value was null
     * (an explicit clear), or if it resolved to a non-null value that is not an empty collection.
     * Unresolved diffs are dropped, and the caller treats an empty result as all skipped.
     */
    private static Set<ConfigNewData> parseReference(Map<String, Set<Object>> refsDict, String key, Set<ConfigNewData> value, Type param) {
        Set<ConfigNewData> referencedValue = value.stream()
                .map(data -> Pair.of(data, new ConfigNewData<>(data.getPrefixContext(), data.getFieldName(), refValueForObjectOrCollection(refsDict, data, param))))
                .filter(oldAndNewData ->
                        oldAndNewData.getLeft().getNewValue() == null ||
                                (oldAndNewData.getRight().getNewValue() != null &&
                                        (!(oldAndNewData.getRight().getNewValue() instanceof Collection) ||
                                                !(((Collection) oldAndNewData.getRight().getNewValue())).isEmpty())))
                .map(Pair::getRight).collect(Collectors.toSet());
        return referencedValue;
    }

    /**
     * A collection value has each element resolved against the generic element type, and
     * unresolved elements are left out, so a partly resolved collection keeps only the objects
     * found. A Set input yields a TreeSet, which needs mutually comparable elements. A single
     * value for a collection-typed property is resolved against the element type; otherwise param
     * must be a plain Class.
     */
    private static Object refValueForObjectOrCollection(Map<String, Set<Object>> refsDict, ConfigNewData<Object> data, Type param) {
        if (data.getNewValue() instanceof Collection) {
            List<Object> list = ((Collection<Object>) data.getNewValue()).stream()
                    .map(val -> refValueForObject(refsDict, val, findParameterType(((ParameterizedType) param).getActualTypeArguments()[0])))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            return data.getNewValue() instanceof Set ? new TreeSet<>(list) : list;
        } else if (TypeUtils.isAssignable(param, Collection.class)) {
            return refValueForObject(refsDict, data.getNewValue(), findParameterType(((ParameterizedType) param).getActualTypeArguments()[0]));
        } else {
            return refValueForObject(refsDict, data.getNewValue(), (Class) param);
        }
    }

    /**
     * Looks up the raw value in refsDict, whose keys are strings, so only a value equal to a
     * String key can match. Among the objects under that key it returns the first whose class is
     * assignable to param, or null if none is.
     */
    private static Object refValueForObject(Map<String, Set<Object>> refsDict, Object data, Class<?> param) {
        return refsDict.getOrDefault(data, new HashSet<>()).stream().filter(referenced -> ClassUtils.isAssignable(referenced.getClass(), param)).findFirst().orElse(null);
    }

    /**
     * For key "name", matches "getName" or "isName", or any method whose DiffElement name equals
     * the key; the method must take no arguments. The first match in getMethods order wins, and an
     * unknown key throws IllegalArgumentException.
     */
    private static Method findGetter(Method[] allMethods, String key) {
        String getterName = "get" + StringUtils.capitalize(key);
        String isserName = "is" + StringUtils.capitalize(key);
        return Stream.of(allMethods)
                .filter(method -> getterDelegatedName(method, getterName, key) || getterDelegatedName(method, isserName, key))
                .filter(method -> method.getParameterCount() == 0)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Key \"" + key + "\" is not part of the configuration"));
    }

    /**
     * Resolves the getter first and derives the setter name from the getter's name via
     * DiffUtils.toFieldName, so a key aliased through DiffElement still reaches the setter that
     * pairs with the getter. The first public method with that name is taken, and only then is its
     * parameter count checked.
     */
    public static Method findSetter(Method[] allMethods, String key) {
        Method getter = findGetter(allMethods, key);
        String setterName = "set" + StringUtils.capitalize(DiffUtils.toFieldName(getter.getName()));
        Method setter = Stream.of(allMethods)
                .filter(method -> setterName.equals(method.getName()))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Key " + key + " is not changeable"));
        if (setter.getParameterCount() != 1)
            throw new IllegalStateException("Parameter count for " + setter.getDeclaringClass().getName() + "#" + setter.getName() + " must be 1");
        return setter;
    }

    /**
     * && binds tighter than ||, so a plain name match suffices. A DiffElement alias counts only
     * when its name is non-empty and equals key.
     */
    private static boolean getterDelegatedName(Method method, String methodExpected, String key) {
        DiffElement mergeAnnon = method.getAnnotation(DiffElement.class);
        if (mergeAnnon != null && !StringUtils.isEmpty(mergeAnnon.name()) && key.equals(mergeAnnon.name()) || methodExpected.equals(method.getName()))
            return true;
        return false;
    }

    /**
     * Leaf types are those assigned whole through a setter: primitives and wrappers, String, File,
     * any enum, getters marked DiffAtomic, and collections or maps whose element or value type is
     * itself a leaf. getter is null for element checks, which skips the last two tests.
     */
    public static boolean isPrimitiveOrWrapper(Class<?> param, Method getter) {
        if (ClassUtils.isPrimitiveOrWrapper(param) || ClassUtils.isAssignable(param, String.class) ||
                ClassUtils.isAssignable(param, File.class) || ClassUtils.isAssignable(param, Enum.class) ||
                (getter != null && getter.isAnnotationPresent(DiffAtomic.class)) ||
                (getter != null && isCollectionOrMapOfPrimitive(getter)))
            return true;
        return false;
    }

    /**
     * Only plain Class type arguments count, so List<String> is a leaf but List<? extends String>
     * is not. For maps only the value type is checked.
     */
    private static boolean isCollectionOrMapOfPrimitive(Method getter) {
        if (!(getter.getGenericReturnType() instanceof ParameterizedType))
            return false;
        Type[] types = ((ParameterizedType) getter.getGenericReturnType()).getActualTypeArguments();
        if (ClassUtils.isAssignable(getter.getReturnType(), Map.class)) {
            if (types[1] instanceof Class) {
                return isPrimitiveOrWrapper((Class<?>) types[1], null);
            }
        } else if (ClassUtils.isAssignable(getter.getReturnType(), Collection.class) && types[0] instanceof Class && isPrimitiveOrWrapper((Class<?>) types[0], null)) {
            return true;
        }
        return false;
    }

    /**
     * For a collection, builds a map from each element's DiffKey text to the element. The map is
     * used to find elements by key, while the collection itself is what gets changed. Two elements
     * with the same key make Collectors.toMap throw IllegalStateException. For a map, the map
     * serves as its own index and its value type is the element type.
     */
    private static Set<ConfigNewData> handleMapOrCollection(Map<String, Set<Object>> refsDict, Set<ConfigNewData> value, Method getter, Class<?> param, String key, Object childObject) {
        Type[] genericTypes = ((ParameterizedType) getter.getGenericReturnType()).getActualTypeArguments();
        Class<?> parameterType;
        Map map;
        Collection collection = null;
        if (ClassUtils.isAssignable(param, Collection.class)) {
            parameterType = findParameterType(genericTypes[0]);
            Function<Object, String> keyMethodInvoker = invokeKeyMethod(parameterType);
            collection = (Collection) childObject;
            //noinspection unchecked
            map = (Map) collection.stream().collect(Collectors.toMap(keyMethodInvoker, Function.identity()));
        } else {
            parameterType = findParameterType(genericTypes[1]);
            map = (Map) childObject;
        }
        return processMapOrCollectionElements(refsDict, key, value, parameterType, map, collection);
    }

    /**
     * Resolves a type argument to a class. A wildcard uses its first upper bound, so "?" gives
     * Object and "? extends Item" gives Item. Type variables and parameterized arguments throw.
     */
    public static Class<?> findParameterType(Type genericType) {
        if (genericType instanceof Class) {
            return (Class<?>) genericType;
        } else if (genericType instanceof WildcardType) {
            return findParameterType(((WildcardType) genericType).getUpperBounds()[0]);
        } else {
            throw new IllegalStateException("Unsupported type of generic: " + genericType);
        }
    }

    public static Function<Object, String> invokeKeyMethod(Class<?> parameterType) {
        // The DiffKey method is looked up again on each call. Its result is turned into text with
        // +"", the same form used for keys in the reference dictionary.
        return object -> ExceptionUtils.wrapException(() -> findKeyMethod(parameterType).invoke(object) + "");
    }

    /**
     * Takes the first public DiffKey method in getMethods order. Both element indexing and
     * reference keys depend on it, and a type without one throws.
     */
    public static Method findKeyMethod(Class<?> parameterType) {
        return Stream.of(parameterType.getMethods())
                .filter(m -> m.getAnnotation(DiffKey.class) != null)
                .findFirst().orElseThrow(() -> new IllegalStateException(DiffKey.class.getSimpleName() + " is not present on any method on " + parameterType.getName()));
    }

    /**
     * Field names here still start with the property key, as in "items»k1»name", where the second
     * segment is the element key. Three-part "$$new" and "$$deleted" paths act on the element
     * directly. Primitive element types have the value written under the key. Other types have
     * their diffs grouped per element key; once all are grouped, each element is created if
     * missing and its diffs applied recursively.
     */
    private static Set<ConfigNewData> processMapOrCollectionElements(Map<String, Set<Object>> refsDict, String key, Set<ConfigNewData> value, Class<?> parameterType, Map map, Collection collection) {
        Map<String, Set<ConfigNewData>> complexes = new HashMap<>();
        // Placeholders are rewritten first, so the element key in the second segment is always a
        // real key; this needs a DiffKey method on the element type.
        Set<ConfigNewData> skipped = replaceKeysPlaceholders(key, value, parameterType).stream()
                .flatMap(diff -> {
                    String[] splitted = diff.getFieldName().split("[»]");
                    if (splitted.length == 1)
                        throw new IllegalArgumentException(parameterType.getSimpleName() + " is a collection of data and " +
                                "provided data is for single data point");
                    if (StringUtils.isEmpty(splitted[1]))
                        throw new IllegalArgumentException("Key must not be empty");
                    if (processSpecialInstructionsForMap(map, collection, diff, splitted))
                        return Stream.empty();
                    if (ClassUtils.isPrimitiveOrWrapper(parameterType)) {
                        return handlePrimitive(refsDict, ImmutableSet.of(diff), d -> handlePrimitiveForMapOrCollection(map, collection, diff, splitted[1]), diff.getFieldName(), parameterType, null, false).stream();
                    }
                    String prefix = splitted[0] + "»" + splitted[1];
                    String keyField = DiffUtils.toFieldName(findKeyMethod(parameterType).getName());
                    // Adds a diff that sets the element's DiffKey property to the key from the
                    // path, so an element created by putIfAbsent carries the key it was filed
                    // under.
                    ConfigNewData<Object> keyNewData = new ConfigNewData(prefix, keyField, splitted[1]);
                    // The member diff gets prefix "items»k1" and field "name".
                    complexes.computeIfAbsent(splitted[1], x -> new HashSet<>()).add(new ConfigNewData<>(prefix, removeFieldPrefix(diff, prefix), diff.getNewValue()));
                    complexes.get(splitted[1]).add(keyNewData);
                    return Stream.empty();
                })
                .collect(Collectors.toSet());
        // Any skipped diff stops all element updates for this property in this pass.
        if (skipped.size() > 0) {
            return skipped;
        }
        // For each entry, peek runs before flatMap, so map.get returns the element just created
        // for a new key.
        return complexes.entrySet().stream()
                .peek(entry -> putIfAbsent(parameterType, map, collection, entry.getKey()))
                .flatMap(entry -> internalApplyDiffs(refsDict, parameterType, map.get(entry.getKey()),
                        entry.getValue()).stream())
                .collect(Collectors.toSet());
    }

    /**
     * A new element goes into both the collection and the key map, so later lookups in the same
     * call find it.
     */
    private static void putIfAbsent(Class<?> parameterType, Map map, Collection collection, String key) {
        if (!map.containsKey(key)) {
            Object newInstance = initObjectForType(parameterType, key);
            if (collection != null)
                collection.add(newInstance);
            map.put(key, newInstance);
        }
    }

    /**
     * Instantiates the default implementation of parameterType (or the type itself) through its
     * no-argument constructor. key appears only in the error, which drops the original cause.
     */
    private static Object initObjectForType(Class<?> parameterType, String key) {
        Class<?> impl = findImpl(parameterType);
        try {
            return impl.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Could not create " + impl.getSimpleName() + " for key " + key);
        }
    }

    /**
     * Turns placeholder paths for property key into key paths. It first collects, for each
     * placeholder number, the value of the diff that sets the element's DiffKey property, then
     * rewrites every matching diff. With id as the DiffKey property, "items»{0}»id"="k1" and
     * "items»{0}»name"="x" become "items»k1»id" and "items»k1»name", both with prefix context
     * "items»0". Diffs for other keys or without a placeholder pass through unchanged.
     */
    private static Set<ConfigNewData> replaceKeysPlaceholders(String key, Set<ConfigNewData> value, Class<?> parameterType) {
        String keyPropertyName = DiffUtils.toFieldName(findKeyMethod(parameterType).getName());
        Map<String, Object> keyDict = value.stream()
                .map(elem -> Pair.of(elem, KEY_PLACEHOLDER_REGEX.matcher(elem.getFieldName())))
                .filter(pair -> matches(pair.getRight(), key))
                .filter(pair -> pair.getRight().group(AFTER_KEY_PLACEHOLDER_GROUP).equals(keyPropertyName))
                .map(pair -> Pair.of(pair.getLeft(), pair.getRight().group(KEY_PLACEHOLDER_GROUP)))
                .collect(Collectors.toMap(Pair::getRight, pair -> pair.getLeft().getNewValue()));
        // Two placeholders that resolve to the same key value would fold separate elements into
        // one, so this is rejected.
        if (keyDict.values().stream().distinct().count() < keyDict.size()) {
            throw new IllegalArgumentException("Multiple not distinct keys for " + key);
        }
        return value.stream().map(elem -> {
            Matcher matcher = KEY_PLACEHOLDER_REGEX.matcher(elem.getFieldName());
            if (matches(matcher, key)) {
                return new ConfigNewData<>(matcher.group(BEFORE_KEY_PLACEHOLDER_GROUP) + "»" + matcher.group(KEY_PLACEHOLDER_GROUP),
                        matcher.group(BEFORE_KEY_PLACEHOLDER_GROUP) + "»" + keyDict.get(matcher.group(KEY_PLACEHOLDER_GROUP)) + "»" + matcher.group(AFTER_KEY_PLACEHOLDER_GROUP),
                        elem.getNewValue());
            }
            return elem;
        }).collect(Collectors.toSet());
    }

    private static boolean matches(Matcher matcher, String key) {
        // matches() must run before group() can be read; the text before the placeholder must also
        // equal the property key.
        if (matcher.matches() && matcher.group(BEFORE_KEY_PLACEHOLDER_GROUP).equals(key)) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static void handlePrimitiveForMapOrCollection(Map map, Collection collection, ConfigNewData diff, String key) {
        if (collection != null) {
            if (collection instanceof List) {
                List list = (List) collection;
                int indexOf = list.indexOf(map.get(key));
                if (indexOf < 0)
                    list.add(diff.getNewValue());
                else
                    list.set(list.indexOf(map.get(key)), diff.getNewValue());
            } else {
                throw new IllegalStateException("Auto merge of " + collection.getClass().getSimpleName() + " is not supported");
            }
        } else {
            map.put(key, diff.getNewValue());
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean processSpecialInstructionsForMap(Map map, Collection collection, ConfigNewData diff, String[] splitted) {
        if (splitted.length == 3) {
            if (splitted[2].equals("$$new")) {
                if (collection != null) {
                    if (map.containsKey(splitted[1]))
                        collection.remove(map.get(splitted[1]));
                    collection.add(diff.getNewValue());
                } else {
                    map.put(splitted[1], diff.getNewValue());
                }
                return true;
            } else if (splitted[2].equals("$$deleted")) {
                if (collection != null) {
                    collection.remove(map.get(splitted[1]));
                } else {
                    map.remove(splitted[1]);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Works in two modes. When the setter takes a collection and every diff is positional, like
     * "tags»{0}" and "tags»{1}", the diffs are turned into one collection and the setter is called
     * once; non-leaf elements are built as new objects first. Otherwise exactly one diff is
     * expected, converted for primitive types and passed to invoke. Returns skipped diffs.
     */
    private static Set<ConfigNewData> handlePrimitive(Map<String, Set<Object>> refsDict, Set<ConfigNewData> value, Consumer<ConfigNewData<?>> invoke, String signature, Class<?> type, Method setter, boolean isReferenced) {
        if (setter != null && ClassUtils.isAssignable(type, Collection.class) && value.stream().allMatch(data -> KEY_PLACEHOLDER_REGEX.matcher(data.getFieldName()).matches())) {
            try {
                Type collectionType = ((ParameterizedType) setter.getGenericParameterTypes()[0]).getActualTypeArguments()[0];
                // Referenced values already hold objects resolved by parseReference, so they are
                // not built again.
                Set<ConfigNewData> toProcess = isReferenced ? value : newInstanceForEntities(refsDict, value, signature, findParameterType(collectionType));
                // With no data the setter is not called.
                extractPrimitiveCollection(type, toProcess, signature).ifPresent(invoke);
            } catch (SkippedException e) {
                // An entity waits for a reference, so the whole collection is rebuilt on retry.
                return value;
            }
            return Collections.emptySet();
        } else if (value.size() != 1) {
            throw new IllegalArgumentException("Number of diffs count for primitive must be 1 [" + signature + "] " + value);
        }
        value.stream().map(v -> convertPrimitive(type, v)).forEach(invoke);
        return Collections.emptySet();
    }

    /**
     * Thrown by newObjectForEntity to abandon the whole collection in handlePrimitive; it carries
     * no message.
     */
    private static class SkippedException extends RuntimeException {
    }

    /**
     * Leaf element types pass through untouched. Other diffs are grouped by entity path, such as
     * "owners»{2}", and one new object is built per group. Each result has the entity path as its
     * field name and the object as its value, which is the form extractPrimitiveCollection reads.
     */
    private static Set<ConfigNewData> newInstanceForEntities(Map<String, Set<Object>> refsDict, Set<ConfigNewData> value, String signature, Class<?> entitiesType) {
        if (isPrimitiveOrWrapper(entitiesType, null)) {
            return value;
        }
        Map<String, Set<ConfigNewData>> data = value.stream()
                .map(DiffMerger::fieldKeyToEntity)
                .collect(Collectors.toMap(
                        Pair::getLeft,
                        pair -> ImmutableSet.of(pair.getRight()),
                        DiffMerger::combineSets));
        return data.entrySet().stream().map(perEntity -> newObjectForEntity(refsDict, perEntity, entitiesType, signature)).collect(Collectors.toSet());
    }

    private static Pair<String, ConfigNewData<Object>> fieldKeyToEntity(ConfigNewData entity) {
        Matcher matcher = KEY_PLACEHOLDER_REGEX.matcher(entity.getFieldName());
        if (matcher.matches()) {
            // The placeholder number is parsed and formatted again, so the group key is
            // "owners»{2}" and the remainder of "owners»{2}»name" becomes member field "name".
            String key = matcher.group(BEFORE_KEY_PLACEHOLDER_GROUP) + "»" + String.format(KEY_PLACEHOLDER_FORMAT, Integer.parseInt(matcher.group(KEY_PLACEHOLDER_GROUP)));
            return Pair.of(key, new ConfigNewData(key, removeFieldPrefix(entity, key), entity.getNewValue()));
        } else {
            throw new IllegalStateException("Field name doesn't match");
        }
    }

    /**
     * Applies one entity's diffs to a fresh object. If any diff is skipped, it throws
     * SkippedException, so the caller returns the whole collection as skipped instead of setting a
     * partly built one.
     */
    private static ConfigNewData<Object> newObjectForEntity(Map<String, Set<Object>> refsDict, Map.Entry<String, Set<ConfigNewData>> perEntity, Class<?> entitiesType, String signature) {
        ConfigNewData first = perEntity.getValue().iterator().next();
        Object newObject = initObjectForType(entitiesType, signature);
        Set<ConfigNewData> skipped = internalApplyDiffs(refsDict, entitiesType, newObject, perEntity.getValue());
        if (skipped.size() > 0) {
            throw new SkippedException();
        }
        return new ConfigNewData<>(first.getPrefixContext(), perEntity.getKey(), newObject);
    }

    /**
     * Uses commons-beanutils ConvertUtils for primitive and wrapper targets, e.g. "42" to int. A
     * failure becomes IllegalArgumentException with the cause kept; other types keep their value
     * unchanged.
     */
    private static ConfigNewData<?> convertPrimitive(Class<?> type, ConfigNewData<?> v) {
        if (ClassUtils.isPrimitiveOrWrapper(type)) {
            try {
                return new ConfigNewData<>(v.getPrefixContext(), v.getFieldName(), ConvertUtils.convert(v.getNewValue(), type));
            } catch (ConversionException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        return v;
    }

    /**
     * Each diff must be "field»{n}" with nothing after the placeholder. Values are ordered by n,
     * which is only a sort key, so gaps leave no holes: {0}="a" and {5}="b" give ["a","b"]. All
     * diffs must name the same field. A Set-typed target gets a TreeSet, which sorts and drops
     * duplicates. With no diffs the result is empty.
     */
    private static Optional<ConfigNewData<Collection>> extractPrimitiveCollection(Class<?> type, Set<ConfigNewData> value, String signature) {
        List<Triple<String, Integer, Object>> data = value.stream()
                .map(entity -> {
                    Matcher matcher = KEY_PLACEHOLDER_REGEX.matcher(entity.getFieldName());
                    if (matcher.matches() && matcher.group(AFTER_KEY_PLACEHOLDER_GROUP).isEmpty()) {
                        return Triple.of(matcher.group(BEFORE_KEY_PLACEHOLDER_GROUP), Integer.parseInt(matcher.group(KEY_PLACEHOLDER_GROUP)), entity.getNewValue());
                    } else {
                        throw new IllegalStateException(signature + " must be in format fieldname.{position}");
                    }
                })
                .sequential()
                .sorted(Comparator.comparingInt(Triple::getMiddle))
                .collect(Collectors.toList());
        if (data.size() > 0) {
            String fieldName = data.get(0).getLeft();
            Collection<Object> primitiveCollection = data.stream()
                    .peek(entity -> {
                        if (!fieldName.equals(entity.getLeft())) {
                            throw new IllegalStateException("Illegal data for " + signature + ". data: " + value);
                        }
                    })
                    .map(Triple::getRight)
                    .collect(Collectors.toList());
            if (ClassUtils.isAssignable(type, Set.class)) {
                primitiveCollection = new TreeSet<>(primitiveCollection);
            }
            return Optional.of(new ConfigNewData<>(fieldName, primitiveCollection));
        }
        return Optional.empty();
    }

    private static <T> void invokeSetter(T object, ConfigNewData diff, Method setter) {
        try {
            // A String given for an enum parameter is mapped through findEnum; any other value,
            // null included, is passed as is.
            if (setter.getParameterTypes()[0].isEnum() && diff.getNewValue() != null && ClassUtils.isAssignable(diff.getNewValue().getClass(), String.class)) {
                setter.invoke(object, findEnum(setter.getParameterTypes()[0], (String) diff.getNewValue()));
            } else {
                setter.invoke(object, diff.getNewValue());
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException("Cannot invoke " + setter.getDeclaringClass().getName() + "#" + setter.getName(), e);
        }
    }

    /**
     * Matches the constant whose typeMethod result equals name, using the method named in the
     * enum's GenerateDiffFunction, not Enum.name(). A missing annotation, method or constant
     * throws.
     */
    private static Object findEnum(Class<?> enumClass, String name) {
        GenerateDiffFunction annotation = enumClass.getAnnotation(GenerateDiffFunction.class);
        if (annotation == null) {
            throw new IllegalStateException("Enum class is not implementing " + GenerateDiffFunction.class.getSimpleName());
        }
        Method typeMethod;
        try {
            typeMethod = enumClass.getMethod(annotation.typeMethod());
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Method " + annotation.typeMethod() + " that was referred as typeMethod was not found in " + enumClass.getSimpleName());
        }
        return Stream.of(enumClass.getEnumConstants())
                .filter(enValue -> ExceptionUtils.wrapException(() -> typeMethod.invoke(enValue)).equals(name))
                .findFirst().orElseThrow(() -> new IllegalArgumentException(enumClass.getSimpleName() + ": Enum constant wasn't found for " + name));
    }

    /**
     * Regroups by the first path segment and merges the sets, so groups for "a»b" and "a»c" both
     * land under "a" with their full field names kept.
     */
    private static Map<String, Set<ConfigNewData>> compressFieldsToFirstLevel(Map<String, Set<ConfigNewData>> allDiffs) {
        return allDiffs.entrySet().stream()
                .collect(Collectors.toMap(entry -> findParentKey(entry.getKey()), entry -> ImmutableSet.copyOf(entry.getValue()), DiffMerger::combineSets));
    }

    /**
     * Builds a new immutable union, leaving both inputs unchanged and keeping equal elements once.
     */
    private static <U> Set<U> combineSets(Set<U> set1, Set<U> set2) {
        return ImmutableSet.<U>builder().addAll(set1).addAll(set2).build();
    }

    /**
     * Returns the text before the first "»", e.g. "a" for "a»b»c", or the whole key when it has
     * none.
     */
    private static String findParentKey(String key) {
        if (!key.contains("»"))
            return key;
        return key.substring(0, key.indexOf("»"));
    }

    /**
     * Removes "prefix»" only at the start and only once; quoting keeps regex characters in prefix
     * literal. Removing "a»b" from "a»b»c" gives "c", and a field name without that start is
     * returned unchanged.
     */
    private static String removeFieldPrefix(ConfigNewData other, String prefix) {
        return other.getFieldName().replaceFirst("^" + Pattern.quote(prefix + "»"), "");
    }
}
