package org.jalrenor.common;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.type.WildcardType;
import javax.lang.model.util.ElementFilter;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

@SupportedAnnotationTypes("org.jalrenor.common.GenerateDiffFunction")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class DiffProcessor extends AbstractProcessor {
    private Elements elementUtils;
    private Types typeUtils;

    /**
     * Generate java sources of the DiffFunction implementation class in each package of classes with GenerateDiffFunction
     * annotation.
     */
    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        typeUtils = processingEnv.getTypeUtils();
        elementUtils = processingEnv.getElementUtils();

        // FailWithError is unchecked so it can be thrown from inside stream lambdas; every such
        // failure ends here.
        try {
            // Fetch all types annotated with the GenerateDiffFunction
            Collection<? extends Element> annotatedElem = getAnnotatedElementsIfValid(roundEnv);
            // Returning false leaves the annotation unclaimed when nothing was processed.
            if (annotatedElem == null) {
                return false;
            }

            // Group elements to generate Diff functions by package and add all other classes of the package
            // which have the GenerateDiffFunction annotation
            Map<PackageElement, Set<Element>> packageToElementSet = annotatedElem.stream()
                    .collect(Collectors.toMap(this::getPackage, ImmutableSet::of,
                            (set1, set2) -> ImmutableSet.<Element>builder().addAll(set1).addAll(set2).build())
                    )
                    .entrySet().stream()
                    .map(pairPackageElement -> Pair.of(pairPackageElement.getKey(), ImmutableSet.<Element>builder()
                            .addAll(pairPackageElement.getValue())
                            .addAll(expandPackageElements(pairPackageElement.getKey())).build()))
                    .collect(Collectors.toMap(Pair::getKey, Pair::getValue));

            // Make sure there are no referenced classes which don't have the relevant annotation
            validateReferencedClasses(packageToElementSet, annotatedElem);

            // All is good finally generate diff function per package
            packageToElementSet.forEach(this::generateForPackage);

            return true;
        } catch (FailWithError fail) {
            // The element is null for the duplicate-name failure, so that message carries no
            // source position.
            processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, fail.getMessage(), fail.element);
            return false;
        }
    }

    /**
     * Extract all classes in the packages which are also annotated as GenerateDiffFunction
     */
    private Set<? extends Element> expandPackageElements(PackageElement pack) {
        // Only top-level types are enclosed elements of a package.
        return pack.getEnclosedElements().stream()
                .filter(elem -> elem.getAnnotation(GenerateDiffFunction.class) != null)
                .collect(Collectors.toSet());
    }

    /**
     * Returns the elements annotated with "GenerateDiffFunction", or null if there are none, errors were already raised
     * or some of them are neither classes nor interfaces.
     */
    private Collection<? extends Element> getAnnotatedElementsIfValid(RoundEnvironment roundEnv) {
        // Set when an earlier round reported errors; generating on top of them is skipped.
        if (roundEnv.errorRaised()) {
            // previous phase has already reported errors.
            return null;
        }

        Collection<? extends Element> annotatedElem = roundEnv.getElementsAnnotatedWith(GenerateDiffFunction.class);
        if (annotatedElem.size() == 0) {
            return null;
        }

        // isClass covers enums and isInterface covers annotation types, so those pass. Every
        // offending element is reported, not only the first.
        List<Element> notClassElements = annotatedElem.stream()
                .filter(elem -> !elem.getKind().isInterface() && !elem.getKind().isClass())
                .collect(Collectors.toList());
        if (notClassElements.size() > 0) {
            notClassElements.forEach(classElement -> processingEnv.getMessager()
                    .printMessage(Diagnostic.Kind.ERROR,
                            "Only interfaces or classes are supported for @" + GenerateDiffFunction.class.getSimpleName(),
                            classElement));
            return null;
        }

        return annotatedElem;
    }

    /**
     * Ensure there are no duplications in the simple class names and verify the Diff function can be generated for all
     * referenced classes.
     *
     * @throws FailWithError
     */
    private void validateReferencedClasses(Map<PackageElement, Set<Element>> packageToElementSet,
                                           Collection<? extends Element> annotatedElements) throws FailWithError {
        // Duplicates are checked across every annotated element of the round, not per package, so
        // two packages each holding a Foo also fail. Example: [Foo, Bar, Foo] gives {Foo}.
        List<String> elementsNames = annotatedElements.stream()
                .map(elem -> elem.getSimpleName().toString())
                .collect(Collectors.toList());
        // Search for duplications
        Set<String> duplicates = elementsNames.stream()
                .filter(i -> Collections.frequency(elementsNames, i) > 1)
                .collect(Collectors.toSet());
        if (duplicates.size() > 0) {
            throw new FailWithError("Duplicate class names are found: " + duplicates.toString(), null);
        }

        // Sorting by package simple name fixes which package is validated, and so reported, first.
        // Validation stops at the first package that throws.
        packageToElementSet.entrySet().stream()
                .map(pairPackageElements -> Pair
                        .of(pairPackageElements.getKey(), pairPackageElements.getValue().stream().collect(
                                Collectors.toMap(this::elementName, Function.identity()))))
                .sorted(Comparator.comparing(elemPack -> elemPack.getLeft().getSimpleName().toString()))
                .forEach(this::validateMissingElementsAnnotations);
    }

    /**
     * Validate that all classes which are referenced from classes annotated with GenerateDiffFunction annotation, are
     * also annotated with it.
     */
    private void validateMissingElementsAnnotations(Pair<PackageElement,
            Map<String, Element>> packageElements) throws FailWithError {
        Map<Element, Set<TypeMirror>> types = packageElements.getRight().values().stream()
                .collect(Collectors.toMap(Function.identity(),
                        elem -> streamOfFieldsTypes(elem).collect(Collectors.toSet())));
        Map<Element, Set<Element>> missingElements = packageMissingElements(packageElements.getRight(), types);
        validateAnnotation(missingElements);
    }

    private void validateAnnotation(Map<Element, Set<Element>> missingElements) {
        List<Element> notAnnotatedElements = missingElements.keySet().stream()
                .filter(elem -> elem.getAnnotation(GenerateDiffFunction.class) == null)
                .distinct()
                .collect(Collectors.toList());

        if (notAnnotatedElements.size() > 0) {
            throw new FailWithError("Referenced class" + (notAnnotatedElements.size() > 1 ? "es are" : " is") +
                    " not annotated with @" + GenerateDiffFunction.class.getSimpleName() + ". " +
                    notAnnotatedElements.toString() + ". First missing element referenced by class " +
                    missingElements.get(notAnnotatedElements.get(0)) +
                    hierarchicalRefs(missingElements, missingElements.get(notAnnotatedElements.get(0))),
                    notAnnotatedElements.stream().findFirst().orElse(null));
        }
    }

    /**
     * Appends each level of referencing elements until none of them is itself a missing key in the
     * map.
     */
    private String hierarchicalRefs(Map<Element, Set<Element>> missingElements, Set<Element> elements) {
        if (!elements.stream().anyMatch(element -> missingElements.containsKey(element))) {
            return "";
        }
        Set<Element> referencedElements = elements.stream().flatMap(elem -> missingElements.get(elem).stream())
                .collect(Collectors.toSet());
        return ", that was referenced from " + referencedElements.stream().map(Object::toString)
                .collect(Collectors.joining(", ")) +
                hierarchicalRefs(missingElements, referencedElements);
    }

    /**
     * Search for all classes which are referenced from the given classes of the package and are not part of them.
     * This function only adds non-primitive types and returns a Map from each missing referenced Element to the
     * Elements referencing it.
     */
    private Map<Element, Set<Element>> packageMissingElements(Map<String, Element> classElements,
                                                              Map<Element, Set<TypeMirror>> classToTypesSet) {
        // Map types contribute both key and value arguments; only one level is unwrapped, so in
        // List<List<Foo>> the inner List is itself treated as a referenced class. Package
        // membership is matched by simple name only. When several classes reference the same
        // missing type, the merge collects all of them into its set.
        return classToTypesSet.entrySet().stream()
                // Flat map to a stream of pairs of Element(reference) and TypeMirror(type of the reference)
                .flatMap(entry -> entry.getValue().stream().map(value -> Pair.<Element, TypeMirror>of(entry.getKey(), value)))
                // Filter out TypeMirror which doesn't need to have the relevant functions (such as Integer/String)
                .filter(refAndType -> !isPrimitiveOrSimilar(refAndType.getRight()))
                // Extract type arguments of the TypeMirror if it's a Collection or Map
                .flatMap(this::extractTypeArguments)
                // Replace current TypeMirror with "defaultImpl" value of the annotation if found,
                // to support defining @GenerateDiffFunction on interfaces that don't have actual implementation
                // that needs to be derived.
                .map(refAndType -> pairOfValue(refAndType, extractSpecificType(refAndType.getRight())))
                // Remove classes that are primitives after extraction
                .filter(refAndType -> !isPrimitiveOrSimilar(refAndType.getRight()))
                .map(refAndType -> pairOfValue(refAndType, typeUtils.asElement(refAndType.getRight())))
                // Remove existing classes from the package, as only missing ones are needed to be annotated
                .filter(refAndElement -> !classElements.containsKey(refAndElement.getRight().getSimpleName().toString()))
                // Create a map from the referenced Element to the set of Elements referencing it
                .collect(Collectors.toMap(Pair::getRight, pairKeyValue -> ImmutableSet.of(pairKeyValue.getLeft()),
                        (set1, set2) -> ImmutableSet.<Element>builder().addAll(set1).addAll(set2).build()
                ));
    }

    private <T> Pair<Element, T> pairOfValue(Pair<Element, TypeMirror> refAndType, T value) {
        return Pair.of(refAndType.getLeft(), value);
    }

    /**
     * In case the {@link TypeMirror} is a type of {@link Map} or a {@link Collection}, extract the type arguments of this
     * collection/map.
     */
    private Stream<Pair<Element, TypeMirror>> extractTypeArguments(Pair<Element, TypeMirror> refAndType) {
        // A raw Collection or Map has no type arguments and contributes nothing here. The cast
        // holds because assignability to Map<?,?> or Collection<?> implies a declared type.
        return isMap(refAndType.getRight()) || isCollection(refAndType.getRight()) ?
                ((DeclaredType) refAndType.getRight()).getTypeArguments().stream()
                        .map(res -> Pair.of(refAndType.getLeft(), res)) :
                Stream.of(refAndType);
    }

    /**
     * For all classes in a given package that are annotated with GenerateDiffFunction annotation:
     * For each one of those classes we generate a method that accepts two objects of that class and make the diff on all
     * the relevant methods on it and its super types.
     * The resolving of which method needs to be called is done via a Map from the simple name of the class to the
     * Lambda function that accepts two objects.
     *
     * ### Example
     * For the classes:
     * @ GenerateDiffFunction
     * class DiffA {
     *      String field1;
     * }
     * @ GenerateDiffFunction
     * class B {
     *      int field1;
     * }
     *
     * These methods will be added:
     * diffA(DiffA object, DiffA other);
     * b(B object, B other);
     *
     * And a Map mapping these methods:
     * Map<String, BiFunction<Object, Object, DiffResult>> {
     *      "DiffA": (object, other) -> diffA((DiffA) object, (DiffA) other),
     *      "B": (object, other) -> b((B) object, (B) other)
     * };
     */
    private void generateForPackage(PackageElement packageName, Collection<? extends Element> classElements) {
        // Generate package and class names
        String className = DiffFunctions.class.getSimpleName() + "Impl";
        // functionNames is filled while methods are generated and read later by addConstructor, so
        // the constructor must be written after all methods.
        StringBuilder sb = new StringBuilder();
        List<String> functionNames = new ArrayList<>();

        // Add annotation only if at least one of the classes uses the annotation
        boolean withComponentStereotype = classElements.stream()
                .anyMatch(elem -> elem.getAnnotation(GenerateDiffFunction.class).withComponentStereotype());
        String packageNameStr = packageName.getQualifiedName().toString();

        // Package line and imports and start
        addPackageAndImports(sb, packageNameStr, classElements, withComponentStereotype);
        addClassDefAndBasicMethods(className, sb, withComponentStereotype);

        // Iterate over all the classes in the package and create the "diff" methods for each of them
        Set<String> fieldToAdd = (classElements.stream().distinct())
                .flatMap(classElement -> addMethodForAnnotatedClass(sb, packageNameStr, functionNames, classElement).stream())
                .collect(Collectors.toSet());

        // Adding fields to class based on the missing packages
        fieldToAdd.forEach(field -> sb.append("  ").append(field).append("\n"));

        // Constructor to add all the methods mapped
        addConstructor(className, sb, functionNames);

        // Finish
        sb.append("}\n");
        CharSequence filename = packageName.getQualifiedName().toString() + "." + className;
        writeJavaSource(sb, filename);
    }

    /**
     * Add package statement and imports to the file.
     */
    private void addPackageAndImports(StringBuilder sb, String packageNameStr, Collection<? extends Element> classElements,
                                      boolean withComponentStereotype) {
        sb.append("package ").append(packageNameStr).append(";\n\n")
                .append("import org.apache.commons.lang3.builder.*;\n")
                .append("import java.util.function.BiFunction;\n")
                .append("import java.util.*;\n")
                .append("import java.util.stream.*;\n")
                .append("import org.jalrenor.common.DiffUtils;\n")
                .append(withComponentStereotype ? "import org.springframework.stereotype.Component;\n" : "")
                // Import classes that belong to other packages
                .append(classElements.stream()
                        .filter(elem -> !packageNameStr.equals(getPackageName(elem)))
                        .map(elem -> "import " + getPackageName(elem) + "." + elem.getSimpleName() + ";")
                        .collect(Collectors.joining("\n", "\n", "\n")))
                .append("import org.jalrenor.common.DiffFunctions;\n\n");
    }

    /**
     * Create the basic functions for the diff functions: diffFor, containsClass and init the functions Map.
     */
    private void addClassDefAndBasicMethods(String className, StringBuilder sb, boolean withComponentStereotype) {
        // Lookup is by simple name; for an unmapped class get returns null, so callers check
        // containsClass first.
        sb.append(withComponentStereotype ? "@Component\n" : "")
                .append("public class ").append(className).append(" implements DiffFunctions").append("{\n")
                .append("  Map<String, BiFunction<Object, Object, DiffResult>> diffFunctions = new HashMap<>();\n")
                .append("  @Override\n  public <T> DiffResult diffFor(Class<T> c, T object, T other) {\n")
                .append("    return diffFunctions.get(c.getSimpleName()).apply(object, other);\n")
                .append("  }\n\n")
                .append("  @Override\n  public <T> boolean containsClass(Class<T> c) {\n")
                .append("    return diffFunctions.containsKey(c.getSimpleName());\n  }\n\n");
    }

    /**
     * Generate and add the constructor to the class that inits the Map of function names.
     */
    private static void addConstructor(String className, StringBuilder sb, List<String> functionNames) {
        // Each put refers to the method generated by addMethodForAnnotatedClass. Both sides derive
        // the name with DiffUtils.toFieldName from the same simple name, so they must stay in
        // step.
        sb.append("  public ").append(className).append("() {")
                .append(functionNames.stream()
                        .map(object -> "diffFunctions.put(\"" + object + "\", " +
                                "(object, other) -> " + DiffUtils.toFieldName(object) + "((" + object + ")object, (" + object + ")other));")
                        .collect(Collectors.joining("\n    ", "\n    ", "\n")))
                .append("  }\n\n");
    }

    /**
     * Generate methods that accept two objects of the relevant type and do a diff on those objects using
     * apache commons diff.
     *
     * @return Set of fields to add to the class
     */
    private Set<String> addMethodForAnnotatedClass(StringBuilder sb, String packageName, List<String> functionNames,
                                                   Element element) {
        String functionName = element.getSimpleName().toString();
        functionNames.add(functionName);
        StringBuilder diffSourceBuilder = new StringBuilder();
        diffSourceBuilder.append("  private DiffResult ").append(DiffUtils.toFieldName(functionName)).append("(").append(functionName)
                .append(" object").append(", ").append(functionName).append(" other) {\n");

        // For annotated classes generate the diff method
        Set<String> fieldsToAppend = new HashSet<>();
        // With internalDiff the object's own diff method is used, and no fields to other packages
        // are needed.
        if (element.getAnnotation(GenerateDiffFunction.class).internalDiff()) {
            addInternalCallToMethod(diffSourceBuilder);
        } else {
            fieldsToAppend = generateDiffMethodContentForMethods(diffSourceBuilder, packageName, element);
        }
        diffSourceBuilder.append("  }\n");

        sb.append(diffSourceBuilder);
        return fieldsToAppend;
    }

    /**
     * Returns a set of methods in the given element which are eligible for generating a diff.
     */
    private Set<ExecutableElement> relevantMethodsInElement(Element element) {
        // distinctByKey keeps the first method seen per name. Same-named methods can only come
        // from different supertypes, since names declared in the type itself are already excluded
        // from its supertypes. DiffIgnore is checked before this, so an ignored override drops the
        // name entirely rather than falling back to the super method.
        return notDistinctMethodsInElement(element).stream()
                // Filter out methods that were explicitly ignored
                .filter(method -> method.getAnnotation(DiffIgnore.class) == null)
                // Keep only one method per name
                .filter(distinctByKey(e -> e.getSimpleName().toString()))
                .collect(Collectors.toSet());
    }

    /**
     * Returns a set of all non distinct methods (overridden methods could exist) in the given element and its super
     * types that :
     * 1. Starts with "get" or "is" for boolean (assumption that it's some java bean class)
     * 2. Has no parameters (obvious)
     * 3. Is not getClass/getDeclaringClass
     * 4. Is not private, since the generated class calls it from outside
     */
    private Set<ExecutableElement> notDistinctMethodsInElement(Element element) {
        // Recursion stops at any type simply named Object or Enum. It also stops at null, which
        // asElement returns for primitives and arrays, and at kinds other than class, enum or
        // interface.
        if (element == null || Stream.of("Object", "Enum").anyMatch(name -> element.getSimpleName().toString().equals(name)) ||
                Stream.of(ElementKind.CLASS, ElementKind.ENUM, ElementKind.INTERFACE)
                        .noneMatch(name -> element.getKind().equals(name))) {
            return ImmutableSet.of();
        }
        ImmutableSet.Builder<ExecutableElement> traversedMethods = ImmutableSet.builder();

        // All "get" or "is" methods (assumption that it's some java bean class)
        Set<ExecutableElement> currentTypeMethods = ElementFilter.methodsIn(element.getEnclosedElements()).stream()
                .filter(method ->
                        Stream.of("get", "is").anyMatch(prefix -> method.getSimpleName().toString().startsWith(prefix)) &&
                                // Filter out getClass/getDeclaringClass
                                Stream.of("getClass", "getDeclaringClass")
                                        .noneMatch(name -> method.getSimpleName().toString().equals(name)))
                // Has no parameters
                .filter(method -> method.getParameters().size() == 0)
                .filter(method -> !method.getModifiers().contains(Modifier.PRIVATE))
                .collect(Collectors.toSet());
        Set<String> currentTypeMethodsNames = currentTypeMethods.stream()
                .map(ExecutableElement::getSimpleName).map(CharSequence::toString).collect(Collectors.toSet());

        // Add the methods of the direct super types which are not overridden here
        typeUtils.directSupertypes(element.asType()).stream()
                .map(typeUtils::asElement)
                .map(this::notDistinctMethodsInElement)
                .flatMap(Collection::stream)
                .filter(method -> !currentTypeMethodsNames.contains(method.getSimpleName().toString()))
                .forEach(traversedMethods::add);
        // Methods of the current type are added after the inherited ones.
        traversedMethods.addAll(currentTypeMethods);
        return traversedMethods.build();
    }

    /**
     * Filter by a Function to get a field to filter all elements of the same key.
     */
    private static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // A fresh map per predicate; the predicate keeps state, so it must not be reused across
        // streams. ConcurrentHashMap rejects null keys, so the extractor must not return null.
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    /**
     * Generate the Diff method content for the relevant methods in the element.
     * Determine if any diff can be found recursively on a return type of a field and also on the class itself and its
     * superclasses if exist.
     *
     * @return Set of fields to add to the class
     */
    private Set<String> generateDiffMethodContentForMethods(StringBuilder source, String packageName, Element element) {
        Set<ExecutableElement> methods = relevantMethodsInElement(element);

        // testTriviallyEqual is false, so every append is evaluated even when object and other are
        // the same or equal.
        source.append("    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);\n");
        // peek appends each method's source in sorted order. Simple appends return a null field
        // and are dropped by isNotEmpty.
        Set<String> fields = filterAndSortMethods(methods).map(m -> methodToLocalDiffMethod(packageName, m))
                .peek(sourceAndFields -> source.append(sourceAndFields.getLeft()))
                .map(Pair::getRight)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());

        source.append("    return db.build();\n");

        return fields;
    }

    /**
     * Determines which of the methods to do diff on based on existence of the relevant annotations and sort them to keep
     * deterministic behavior.
     */
    private Stream<ExecutableElement> filterAndSortMethods(Collection<ExecutableElement> methods) {
        // If any method carries @DiffInclude, only those methods are diffed; otherwise all
        // relevant methods are. Sorting by name keeps the generated source stable between builds.
        boolean diffIncludePresent = methods.stream().anyMatch(m -> m.getAnnotation(DiffInclude.class) != null);
        return methods.stream()
                .filter(method -> !diffIncludePresent || method.getAnnotation(DiffInclude.class) != null)
                .sorted(Comparator.comparing(e -> e.getSimpleName().toString()));
    }

    /**
     * Delegate to the object's own diff method when internal diff is enabled.
     */
    private void addInternalCallToMethod(StringBuilder source) {
        source.append("    return object.diff(other);");
    }

    /**
     * Decide how to make a diff for a given return type method.
     */
    private Pair<String, String> methodToLocalDiffMethod(String packageName, ExecutableElement method) {
        TypeMirror returnType = method.getReturnType();
        String methodName = method.getSimpleName().toString();
        if (isPrimitiveOrSimilar(returnType) || method.getAnnotation(DiffAtomic.class) != null ||
                method.getAnnotation(DiffReference.class) != null || isCollectionOrMapOfPrimitive(returnType)) {
            return simpleAppend(method, DiffUtils.toFieldName(methodName), methodName);
        }
        return diffMethodForComplexClass(packageName, method);
    }

    /**
     * For a Map only the value type decides, so Map<Foo, String> counts as primitive-like. A raw
     * Map or Collection has no element type and does not count.
     */
    private boolean isCollectionOrMapOfPrimitive(TypeMirror returnType) {
        TypeMirror erasureType = findErasure(returnType);
        if (erasureType == null) {
            return false;
        }
        if (isMap(returnType)) {
            return isPrimitiveOrSimilar(erasureType);
        }
        if (isCollection(returnType) && isPrimitiveOrSimilar(erasureType)) {
            return true;
        }
        return false;
    }

    /**
     * Generate a simple append.
     * db.append("{{FIELD NAME}}", object.{{methodName}}(), other.{{methodName}}());
     */
    private Pair<String, String> simpleAppend(ExecutableElement method, String fieldName, String methodName) {
        return Pair.of(new StringBuilder()
                .append("    db.append(\"").append(fieldName).append("\", ")
                .append(appendKeyMethodExecution("object." + methodName + "()", method)).append(", ")
                .append(appendKeyMethodExecution("other." + methodName + "()", method)).append(");\n").toString(), null);
    }

    /**
     * Generate the diff code for a method returning a complex class.
     * This function will add a call of the {@link DiffUtils#appendDiffResult} function to the generated source.
     * It will also return a string which represents a field that might need to be added to the
     * {@link org.jalrenor.common.DiffFunctions} implementation.
     */
    private Pair<String, String> diffMethodForComplexClass(String packageName, ExecutableElement method) {
        TypeMirror returnType = method.getReturnType();
        String methodName = method.getSimpleName().toString();
        if (ElementKind.ENUM.equals(typeUtils.asElement(returnType).getKind())) {
            String enumMethod = typeUtils.asElement(returnType).getAnnotation(GenerateDiffFunction.class).typeMethod();
            // For getStatus with typeMethod "name" the generated operand is
            // "Objects.isNull(object.getStatus()) ? null : object.getStatus().name()".
            String operand = "Objects.isNull(%1$s.%2$s()) ? null : %1$s.%2$s().%3$s()";
            return Pair.of("    db.append(\"" + DiffUtils.toFieldName(methodName) + "\", " + String.format(operand, "object", methodName, enumMethod)
                    + ", " + String.format(operand, "other", methodName, enumMethod) + ");\n", null);
        }
        StringBuilder diffMethod = new StringBuilder();
        diffMethod.append("\n    ").append("DiffUtils.appendDiffResult(db, \"").append(DiffUtils.toFieldName(methodName)).append("\", ");
        String fieldToAdd = null;
        boolean isCollection = false;
        // The assignment inside the condition runs only when the type is not a Map, so a type that
        // is both Map and Collection is handled as a Map and isCollection stays false.
        if (isMap(returnType) || (isCollection = isCollection(returnType))) {
            fieldToAdd = diffMethodForMapOrCollection(packageName, returnType, diffMethod, methodName, isCollection);
        } else {
            fieldToAdd = diffMethodForObjectOrPrimitive(packageName, returnType, diffMethod);
            diffMethod.append("\n        ").append("object.").append(methodName).append("()").append(", other.").append(methodName).append("()")
                    .append("));\n");
        }
        return Pair.of(diffMethod.toString(), fieldToAdd);
    }

    private String appendKeyMethodExecution(String toWrap, ExecutableElement method) {
        if (method.getAnnotation(DiffReference.class) != null) {
            // With @DiffReference only the key is compared, not the whole object. For a getter
            // getOwner with @DiffKey getId this emits "Objects.isNull(object.getOwner()) ? null :
            // object.getOwner().getId()", which calls the getter twice.
            String prefix = "Objects.isNull(" + toWrap + ") ? null : " + toWrap + ".";
            if (isCollection(method.getReturnType())) {
                return prefix + "stream()\n      .map(v -> v." + findKeyExtractorMethod(method.getReturnType()) +
                        "())\n      .collect(Collectors.toList())";
            }
            return prefix + findKeyExtractorMethod(method.getReturnType()) + "()";
        }
        return toWrap;
    }

    private String diffMethodForObjectOrPrimitive(String packageName, TypeMirror returnType, StringBuilder diffMethod) {
        Element returnTypeElement = typeUtils.asElement(returnType);
        diffMethod.append("\n        DiffUtils.diffInternalClass(");
        String newField = null;
        // The primitive check comes first, so getPackageName is not reached for primitives, whose
        // element is null. Same-package types use this instance; others use a field holding that
        // package's DiffFunctionsImpl.
        if (isPrimitiveOrSimilar(returnType) || packageName.equals(getPackageName(returnTypeElement))) {
            diffMethod.append("this,").append("\n        ")
                    .append(returnTypeElement.getSimpleName().toString()).append(".class, ");
        } else {
            String fieldName = DiffUtils.toFieldName(getPackageName(returnTypeElement));
            newField = fieldForPackage(fieldName, returnTypeElement);
            diffMethod.append(fieldName).append(",")
                    .append("\n        ").append(getPackageName(returnTypeElement)).append(".")
                    .append(returnTypeElement.getSimpleName().toString()).append(".class, ");
        }
        return newField;
    }

    private String diffMethodForMapOrCollection(String packageName, TypeMirror returnType, StringBuilder diffMethod,
                                                String methodName, boolean isCollection) {
        TypeMirror erasureType = findErasure(returnType);
        String erasureName = "Object";
        String diffFunctions = "this";
        String newField = null;
        String cast = "";
        if (erasureType != null) {
            TypeMirror extractedType = extractSpecificType(erasureType);
            Element erasureTypeElement = typeUtils.asElement(extractedType);
            // The primitive check uses the declared element type, but the package comes from the
            // defaultImpl type. The cross-package field therefore targets the implementation's
            // package.
            if (!isPrimitiveOrSimilar(erasureType) && !packageName.equals(getPackageName(erasureTypeElement))) {
                diffFunctions = DiffUtils.toFieldName(getPackageName(erasureTypeElement));
                newField = fieldForPackage(diffFunctions, erasureTypeElement);
            }
            // A cast is emitted only when defaultImpl replaced the element type, e.g. a
            // List<Iface> passed alongside Impl.class. The raw cast lets that generic mismatch
            // compile.
            if (!erasureType.equals(extractedType)) {
                cast = isCollection ? "(Collection)" : "(Map)";
            }
            erasureName = ((TypeElement) erasureTypeElement).getQualifiedName().toString();
        }
        diffMethod.append("\n        ").append("DiffUtils.diff").append(isCollection ? "Collection" : "Map").append("(")
                .append(diffFunctions).append(",\n        ").append(erasureName);

        diffMethod.append(".class, ");
        if (isCollection) {
            // Collection elements need a key to pair old and new entries. Raw or primitive-like
            // elements are keyed by toString, other elements by their @DiffKey method. Maps get no
            // extractor here.
            diffMethod.append(erasureType == null || isPrimitiveOrSimilar(erasureType) ? "Object::toString, " :
                    "v -> v." + findKeyExtractorMethod(extractSpecificType(erasureType)) + "(), ");
        }
        diffMethod.append("\n        ").append(cast).append("object.").append(methodName).append("(),").append(cast)
                .append("other.").append(methodName).append("()").append("));\n");
        return newField;
    }

    /**
     * For package a.b this yields a field of type DiffFunctions, named by
     * DiffUtils.toFieldName("a.b"), initialised with new a.b.DiffFunctionsImpl().
     */
    private String fieldForPackage(String normalizedPackageName, Element element) {
        return "private " + DiffFunctions.class.getSimpleName() + " " + normalizedPackageName + " = new " +
                getPackageName(element) + "." + DiffFunctions.class.getSimpleName() + "Impl();";
    }

    /**
     * Returns the element type: index 0 for a Collection, index 1 (the value) for a Map.
     * Map<String, Foo> and List<Foo> both give Foo; raw types or non-declared types give null.
     */
    private TypeMirror findErasure(TypeMirror type) {
        if (!(type instanceof DeclaredType)) {
            return null;
        }
        DeclaredType declaredType = (DeclaredType) type;
        boolean isCollection = isCollection(declaredType);
        TypeMirror erasureType = null;
        if (declaredType.getTypeArguments().size() >= (isCollection ? 1 : 2)) {
            erasureType = declaredType.getTypeArguments().get(isCollection ? 0 : 1);
        }
        return erasureType;
    }

    private TypeMirror removeWildcard(TypeMirror type) {
        return type.getKind() == TypeKind.WILDCARD ? ((WildcardType) type).getExtendsBound() : type;
    }

    /**
     * Retrieve the actual type of the {@link TypeMirror} by looking it up in the annotation mirrors.
     * The "defaultImpl" class is used when the object is an interface so we will be using its class and not interface.
     */
    private TypeMirror extractSpecificType(TypeMirror type) {
        // Reads defaultImpl through annotation mirrors because calling defaultImpl() on the
        // annotation proxy at compile time throws MirroredTypeException. getElementValues holds
        // only explicitly set members, so an unset defaultImpl leaves the type unchanged. A
        // wildcard such as "? extends Foo" is first reduced to Foo.
        TypeMirror specificType = removeWildcard(type);
        return typeUtils.asElement(specificType).getAnnotationMirrors().stream()
                .filter(a -> a.getAnnotationType().toString().equals(GenerateDiffFunction.class.getName()))
                .findFirst()
                .map(annotation -> annotation.getElementValues().entrySet().stream()
                        .filter(entry -> "defaultImpl".equals(entry.getKey().getSimpleName().toString()))
                        .map(Map.Entry::getValue)
                        .map(AnnotationValue::getValue)
                        // If the default value is Object, avoid using it.
                        .filter(val -> !val.equals(Object.class.getName()))
                        .findFirst()
                        .map(val -> elementUtils.getTypeElement(val.toString()).asType())
                        .orElse(specificType))
                .orElse(specificType);
    }

    private String findKeyExtractorMethod(TypeMirror type) {
        // For a collection the key is looked up on the element type after defaultImpl
        // substitution. The @DiffKey method must itself pass the getter rules and must not be
        // @DiffIgnore. The set gives no fixed order, so with several @DiffKey methods which one
        // wins is not fixed.
        TypeMirror extractedType = isCollection(type) ? extractSpecificType(findErasure(type)) : type;
        return relevantMethodsInElement(typeUtils.asElement(extractedType)).stream()
                .filter(method -> method.getAnnotation(DiffKey.class) != null)
                .map(method -> method.getSimpleName().toString())
                .findFirst()
                .orElseThrow(() ->
                        new FailWithError("Classes that are referenced as List or by @" + DiffReference.class.getSimpleName() +
                                " must define a method with @" + DiffKey.class.getSimpleName() + ". [" +
                                type + "]", typeUtils.asElement(type))
                );
    }

    private String elementName(Element elem) {
        return elem.getSimpleName().toString();
    }

    /**
     * Return a {@link Stream} of all return {@link TypeMirror} of the methods that are considered as relevant methods.
     */
    private Stream<TypeMirror> streamOfFieldsTypes(Element element) {
        return relevantMethodsInElement(element).stream().map(ExecutableElement::getReturnType);
    }

    private PackageElement getPackage(Element elem) {
        // Precondition: elem is a top-level type, whose enclosing element is its package.
        return (PackageElement) elem.getEnclosingElement();
    }

    private String getPackageName(Element elem) {
        return getPackage(elem).getQualifiedName().toString();
    }

    /**
     * Any subtype of Collection counts, raw ones included, since everything is assignable to
     * Collection<?>.
     */
    private boolean isCollection(TypeMirror returnType) {
        DeclaredType wildcardList = typeUtils.getDeclaredType(elementUtils.getTypeElement(Collection.class.getName()),
                typeUtils.getWildcardType(null, null));
        return typeUtils.isAssignable(returnType, wildcardList);
    }

    private boolean isPrimitiveOrSimilar(TypeMirror returnType) {
        // For arrays the component is checked, so String[] counts. Only primitives, String, Long,
        // Integer and Boolean qualify; Double or Short take the complex-type path.
        TypeMirror typeToCheck = returnType.getKind() != TypeKind.ARRAY ? returnType : ((ArrayType) returnType).getComponentType();
        return typeToCheck.getKind().isPrimitive() ||
                Stream.of(String.class, Long.class, Integer.class, Boolean.class).anyMatch(type -> isType(typeToCheck, type));
    }

    private boolean isMap(TypeMirror returnType) {
        DeclaredType wildcardMap = typeUtils.getDeclaredType(elementUtils.getTypeElement(Map.class.getName()),
                typeUtils.getWildcardType(null, null), typeUtils.getWildcardType(null, null));
        return typeUtils.isAssignable(returnType, wildcardMap);
    }

    private boolean isType(TypeMirror returnType, Class<?> c) {
        return typeUtils.isSameType(returnType, elementUtils.getTypeElement(c.getName()).asType());
    }

    /**
     * Write the generated source of the given class through the Filer.
     */
    private void writeJavaSource(StringBuilder builder, CharSequence className) {
        try {
            // The Filer refuses to create the same file twice in one compilation; that
            // FilerException is an IOException and is reported below.
            JavaFileObject javaFileObject = processingEnv.getFiler().createSourceFile(className);
            try (Writer writer = javaFileObject.openWriter()) {
                writer.write(builder.toString());
            }
        } catch (IOException e) {
            processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR,
                    "Couldn't write java source file to " + className + ". " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Carries the element used as the diagnostic position in process.
     */
    private class FailWithError extends RuntimeException {
        private Element element;

        FailWithError(String message, Element element) {
            super(message);
            this.element = element;
        }
    }
}
