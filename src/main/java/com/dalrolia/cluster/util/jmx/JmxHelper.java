/*
 * Exposes any object through the platform MBean server as a dynamic MBean whose shape is read by
 * reflection once, when it is wrapped. register wraps the bean in an AnnotatedMBean. Its
 * constructor sorts the bean's public instance methods into read-only attributes (no-argument
 * getters) and operations (methods carrying OperationDescription), then fixes the resulting
 * MBeanInfo. Later reads and invocations from a JMX client look the method up by attribute or
 * operation name in those maps. They then call it on the wrapped bean through one shared path that
 * turns reflection failures into JMX exceptions.
 */
package com.dalrolia.cluster.util.jmx;

import java.lang.annotation.Annotation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

/**
 * Registers plain objects as MBeans of the platform MBean server: their public getters are
 * read-only attributes, and their public methods annotated with OperationDescription are
 * operations, described by the annotations.
 */
public class JmxHelper {

	private static final Logger logger = Logger.getLogger(JmxHelper.class);

	private JmxHelper() {
	}

	/**
	 * Registers the bean under the name, replacing the MBean registered before under it.
	 */
	public static void register(Object bean, String objectName) {
		// The old MBean is removed first because registerMBean fails on a name already in use; a
		// malformed name, a refused registration or a failed removal all surface as
		// IllegalArgumentException.
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName name = new ObjectName(objectName);
			if (server.isRegistered(name)) {
				server.unregisterMBean(name);
			}
			server.registerMBean(new AnnotatedMBean(bean), name);
		} catch (JMException e) {
			throw new IllegalArgumentException("Unable to register the MBean " + objectName, e);
		}
	}

	/**
	 * Does nothing when no MBean holds the name; a malformed name or a failed removal is only
	 * logged as a warning and is not thrown.
	 */
	public static void unregister(String objectName) {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName name = new ObjectName(objectName);
			if (server.isRegistered(name)) {
				server.unregisterMBean(name);
			}
		} catch (JMException e) {
			logger.warn("Unable to unregister the MBean " + objectName, e);
		}
	}

	private static class AnnotatedMBean implements DynamicMBean {

		private final Object bean;
		/**
		 * Keyed by attribute name, such as "Running" for isRunning; the LinkedHashMap keeps the
		 * order in which the methods were found.
		 */
		private final Map<String, Method> getters = new LinkedHashMap<String, Method>();
		/**
		 * Keyed by method name alone, so invoke finds an operation by its name without looking at
		 * its signature.
		 */
		private final Map<String, Method> operations = new LinkedHashMap<String, Method>();
		/**
		 * Built once in the constructor and returned unchanged by every getMBeanInfo call.
		 */
		private final MBeanInfo info;

		AnnotatedMBean(Object bean) {
			this.bean = bean;
			List<MBeanAttributeInfo> attributes = new ArrayList<MBeanAttributeInfo>();
			List<MBeanOperationInfo> operationInfos = new ArrayList<MBeanOperationInfo>();
			// getMethods lists public methods including inherited ones; those declared by Object
			// and static ones are skipped, so getClass never becomes a "Class" attribute.
			for (Method method : bean.getClass().getMethods()) {
				if (method.getDeclaringClass() == Object.class || Modifier.isStatic(method.getModifiers())) {
					continue;
				}
				OperationDescription description = method.getAnnotation(OperationDescription.class);
				// The annotation text, or else the method name, describes both the attribute and
				// the operation this method may become.
				String text = description == null ? method.getName() : description.value();
				String attribute = getAttributeName(method);
				// A method can become both: an annotated getter is readable as an attribute and
				// also invokable as an operation.
				if (attribute != null) {
					getters.put(attribute, method);
					// Readable and not writable; the last flag marks is-style getters, which only
					// reach this point when they return primitive boolean.
					attributes.add(new MBeanAttributeInfo(attribute, method.getReturnType().getName(), text, true, false,
							method.getName().startsWith("is")));
				}
				if (description != null) {
					operations.put(method.getName(), method);
					operationInfos.add(new MBeanOperationInfo(method.getName(), text, getParameters(method),
							method.getReturnType().getName(), MBeanOperationInfo.UNKNOWN));
				}
			}
			BeanDescription beanDescription = bean.getClass().getAnnotation(BeanDescription.class);
			// The MBean's class name is the bean's class name; no constructors or notifications
			// are advertised, and the description is null without a BeanDescription.
			info = new MBeanInfo(bean.getClass().getName(), beanDescription == null ? null : beanDescription.value(),
					attributes.toArray(new MBeanAttributeInfo[attributes.size()]), null,
					operationInfos.toArray(new MBeanOperationInfo[operationInfos.size()]), null);
		}

		/**
		 * Returns null for anything that is not a getter, which must take no arguments and return
		 * a value. For example, getHostName gives "HostName", and isRunning gives "Running" only
		 * when it returns primitive boolean; a Boolean result or a bare "get" or "is" is not an
		 * attribute.
		 */
		private static String getAttributeName(Method method) {
			if (method.getParameterTypes().length != 0 || method.getReturnType() == void.class) {
				return null;
			}
			String name = method.getName();
			if (name.startsWith("get") && name.length() > 3) {
				return name.substring(3);
			}
			if (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class) {
				return name.substring(2);
			}
			return null;
		}

		private static MBeanParameterInfo[] getParameters(Method method) {
			Class<?>[] types = method.getParameterTypes();
			Annotation[][] annotations = method.getParameterAnnotations();
			MBeanParameterInfo[] result = new MBeanParameterInfo[types.length];
			for (int i = 0; i < types.length; i++) {
				// Parameters without an OperationParameterDescription are named by position, p1,
				// p2 and so on, and get a null description.
				String name = "p" + (i + 1);
				String description = null;
				for (Annotation annotation : annotations[i]) {
					if (annotation instanceof OperationParameterDescription) {
						name = ((OperationParameterDescription) annotation).name();
						description = ((OperationParameterDescription) annotation).description();
					}
				}
				result[i] = new MBeanParameterInfo(name, types[i].getName(), description);
			}
			return result;
		}

		public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
			Method getter = getters.get(attribute);
			if (getter == null) {
				throw new AttributeNotFoundException(attribute);
			}
			// An unknown name fails with AttributeNotFoundException; a known one is read by
			// calling its getter with no arguments.
			return call(getter, new Object[0]);
		}

		public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
			throw new AttributeNotFoundException("Attribute " + attribute.getName() + " is read-only");
		}

		/**
		 * Each attribute that can not be read is logged at debug level and left out, so the list
		 * may be shorter than the names asked for.
		 */
		public AttributeList getAttributes(String[] attributes) {
			AttributeList result = new AttributeList();
			for (String attribute : attributes) {
				try {
					result.add(new Attribute(attribute, getAttribute(attribute)));
				} catch (JMException e) {
					logger.debug("Unable to read the attribute " + attribute, e);
				}
			}
			return result;
		}

		/**
		 * Every attribute is read-only, so nothing is set and the returned list of set attributes
		 * is always empty.
		 */
		public AttributeList setAttributes(AttributeList attributes) {
			return new AttributeList();
		}

		/**
		 * The signature is not consulted, and null params stand for a call with no arguments. An
		 * unknown name becomes a ReflectionException wrapping NoSuchMethodException.
		 */
		public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
			Method method = operations.get(actionName);
			if (method == null) {
				throw new ReflectionException(new NoSuchMethodException(actionName));
			}
			return call(method, params == null ? new Object[0] : params);
		}

		public MBeanInfo getMBeanInfo() {
			return info;
		}

		/**
		 * An exception thrown by the bean reaches the client wrapped in MBeanException; when the
		 * bean throws an Error, the InvocationTargetException itself is wrapped instead. Access
		 * failures become ReflectionException.
		 */
		private Object call(Method method, Object[] params) throws MBeanException, ReflectionException {
			try {
				return method.invoke(bean, params);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				throw new MBeanException(cause instanceof Exception ? (Exception) cause : e);
			} catch (IllegalAccessException e) {
				throw new ReflectionException(e);
			}
		}
	}
}
