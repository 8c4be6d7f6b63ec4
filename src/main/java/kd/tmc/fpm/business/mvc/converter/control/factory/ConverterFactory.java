/*
 * Hands out the converter registered for a target class (from a stored data object) or for a
 * target and source class pair. A pair not registered for the source class itself is looked up
 * under its superclasses and interfaces, so a subclass of a registered source converts too. An
 * unregistered pair is a programming error and throws.
 */
package kd.tmc.fpm.business.mvc.converter.control.factory;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.model.control.BillControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRule;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRuleSubjectConfig;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.mvc.converter.BillControlTraceIdInfoDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.ControlExecuteParamConverter;
import kd.tmc.fpm.business.mvc.converter.InnerTradeRuleConverter;
import kd.tmc.fpm.business.mvc.converter.InnerTradeRuleSubjectConfigConverter;
import kd.tmc.fpm.business.mvc.converter.InoutCollectDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.VerifyReportConverter;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.converter.inspection.AmtExceptionInfoPOConverter;
import kd.tmc.fpm.business.mvc.converter.inspection.InspectionConfigPOConverter;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * Holds two registries. CONVERTERS maps an exact target class to a supplier of a Converter that
 * reads a DynamicObject. I_CONVERTERS maps a "target<-source" name key to an IConverter class that
 * is built by reflection.
 */
public class ConverterFactory {

    /**
     * Each supplier is a constructor reference, so every getConverter call returns a new converter
     * instance.
     */
    private static final Map<Class<?>, Supplier<Converter<?>>> CONVERTERS = new HashMap<>(8);
    /**
     * The values are classes rather than instances, because getIConverterWithArgs builds them with
     * caller-supplied constructor arguments.
     */
    private static final Map<String, Class<? extends IConverter<?, ?>>> I_CONVERTERS = new HashMap<>(8);

    static {
        CONVERTERS.put(InnerTradeRule.class, InnerTradeRuleConverter::new);
        CONVERTERS.put(InnerTradeRuleSubjectConfig.class, InnerTradeRuleSubjectConfigConverter::new);
        CONVERTERS.put(InspectionConfig.class, InspectionConfigPOConverter::new);
        CONVERTERS.put(AmtConsistencyLog.class, AmtExceptionInfoPOConverter::new);

        I_CONVERTERS.put(key(DynamicObject.class, BillControlTraceIdInfo.class), BillControlTraceIdInfoDynamicConverter.class);
        I_CONVERTERS.put(key(DynamicObject.class, InoutCollect.class), InoutCollectDynamicConverter.class);
        // Registered under BaseLog, so any subclass of BaseLog passed as the source class reaches
        // this converter through the supertype walk in findIConverter.
        I_CONVERTERS.put(key(DynamicObject.class, BaseLog.class), AmtExceptionInfoPOConverter.class);
        // Here VerifyReport is the target and DynamicObject the source, the reverse of the
        // DynamicObject-target entries above.
        I_CONVERTERS.put(key(VerifyReport.class, DynamicObject.class), VerifyReportConverter.class);
        I_CONVERTERS.put(key(ControlExecuteParam.class, ControlExcuteServiceLogParamDTO.class), ControlExecuteParamConverter.class);
    }

    private ConverterFactory() {
    }

    /**
     * Joins the fully qualified names. For example, target VerifyReport and source DynamicObject
     * give
     * "kd.tmc.fpm.business.domain.model.report.VerifyReport<-kd.bos.dataentity.entity.DynamicObject".
     * The target must match exactly, since only the source side is walked.
     */
    private static String key(Class<?> target, Class<?> source) {
        return target.getName() + "<-" + source.getName();
    }

    @SuppressWarnings("unchecked")
    public static <T> Converter<T> getConverter(Class<T> clazz) {
        Supplier<Converter<?>> supplier = CONVERTERS.get(clazz);
        if (supplier == null) {
            throw new KDBizException("no converter registered for " + clazz.getName());
        }
        return (Converter<T>) supplier.get();
    }

    public static <T, S> IConverter<T, S> getIConverter(Class<T> clazz, Class<?> sourceClass) {
        // Requires a public no-argument constructor on the registered class; without one,
        // newInstance throws.
        return newInstance(findIConverter(clazz, sourceClass), new Object[0]);
    }

    /** The registered converter built with the constructor that takes the given arguments. */
    public static <T, S> IConverter<T, S> getIConverterWithArgs(Class<T> clazz, Class<?> sourceClass, Object... args) {
        // A null varargs array is treated as no arguments. To reach a one-parameter constructor
        // with a null argument, the caller must pass new Object[]{null}.
        return newInstance(findIConverter(clazz, sourceClass), args == null ? new Object[0] : args);
    }

    private static Class<? extends IConverter<?, ?>> findIConverter(Class<?> target, Class<?> sourceClass) {
        // breadth first over the source class, its superclasses and interfaces
        Deque<Class<?>> queue = new ArrayDeque<>();
        Set<Class<?>> seen = new HashSet<>();
        queue.add(sourceClass);
        while (!queue.isEmpty()) {
            Class<?> current = queue.poll();
            // The superclass of Object and of any interface is null, so null entries are skipped.
            // The seen set keeps an interface inherited along two paths from being checked twice.
            if (current == null || !seen.add(current)) {
                continue;
            }
            // Nearer supertypes are tried first. For a source C extends B implements I, the order
            // is C, B, I, then B's superclass and interfaces. A superclass registration therefore
            // wins over an interface at the same depth.
            Class<? extends IConverter<?, ?>> found = I_CONVERTERS.get(key(target, current));
            if (found != null) {
                return found;
            }
            queue.add(current.getSuperclass());
            for (Class<?> itf : current.getInterfaces()) {
                queue.add(itf);
            }
        }
        throw new KDBizException("no converter registered for " + sourceClass.getName() + " to " + target.getName());
    }

    @SuppressWarnings("unchecked")
    private static <T, S> IConverter<T, S> newInstance(Class<? extends IConverter<?, ?>> clazz, Object[] args) {
        try {
            // Only public constructors are considered, in the order getConstructors returns them.
            // The first one whose parameters accept every argument is used.
            for (Constructor<?> constructor : clazz.getConstructors()) {
                if (constructor.getParameterCount() != args.length) {
                    continue;
                }
                Class<?>[] types = constructor.getParameterTypes();
                boolean match = true;
                for (int i = 0; i < types.length && match; i++) {
                    // A null argument fits any reference parameter but no primitive one. A
                    // non-null argument is checked against the boxed parameter type, so a Long
                    // argument matches a long parameter.
                    match = args[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(args[i]);
                }
                if (match) {
                    return (IConverter<T, S>) constructor.newInstance(args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("create converter " + clazz.getName() + " failed: " + e.getMessage());
        }
        // Reached when no public constructor has the given argument count with compatible types.
        throw new KDBizException("converter " + clazz.getName() + " has no constructor for " + args.length + " arguments");
    }

    /**
     * Boxes only int, long, boolean and double. Other primitives such as short or char come back
     * unchanged, and isInstance on a primitive class is always false, so a non-null argument never
     * matches such a parameter.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        return type == double.class ? Double.class : type;
    }
}
