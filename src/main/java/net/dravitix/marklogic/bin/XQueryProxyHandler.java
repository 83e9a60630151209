/*
 * Turns calls on a dynamic Java proxy into XQuery function calls. createProxy binds a handler to a
 * session and a module namespace with an optional location. Each invoke writes a module import and
 * a call to the mapped function, with every argument serialized as XQuery, and runs it on a new
 * expression. It then converts the result to the Java method's return type. A static block checks
 * once for XStream on the classpath and builds the shared name coder that maps method names to
 * XQuery names.
 */
package net.dravitix.marklogic.bin;

import com.xqj2.proxy.XQCastAs;
import com.xqj2.proxy.XQFunctionName;

import java.io.IOException;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQSequenceType;

public class XQueryProxyHandler implements InvocationHandler {

	private ConnectionImpl session;
	private String moduleNamespace;
	private String modulePath;

	/**
	 * Shared by all handlers and set once in the static block, together with xstreamAvailable.
	 */
	private static DashNameCoder nameMapper;
	private static boolean xstreamAvailable;

	static {
	    detectXStream();
		nameMapper = new DashNameCoder();
	}

	/**
	 * Only checks that the class can be loaded; the outcome decides whether invoke registers
	 * return types with XmlMarshaller.
	 */
	private static final void detectXStream() {
		try {
            java.lang.Class.forName("com.thoughtworks.xstream.XStream");
		    xstreamAvailable = true;
		}
		catch (Exception e) {
		    xstreamAvailable = false;
		}
	}

	public static final boolean isXStreamAvailable() { return xstreamAvailable; }

	private XQueryProxyHandler(ConnectionImpl session, String moduleNamespace, String modulePath)
	{
		this.session = session;
		this.moduleNamespace = moduleNamespace;
		this.modulePath = modulePath;
	}

	public static Object createProxy(ConnectionImpl session, String moduleNamespace, String modulePath, Class[] interfaces)
	{
		// Proxies are defined in the class loader of the first interface, so the given interfaces
		// must be visible to it.
		return Proxy.newProxyInstance(
				interfaces[0].getClassLoader(),
	            interfaces,
	            new XQueryProxyHandler(session, moduleNamespace, modulePath));
	}



	public Object invoke(Object proxy, Method method, Object[] args) throws XQException {
		// A new expression for every call, closed in the finally block whether the call returns or
		// throws.
		XQExpression exp = session.createExpression();
		try {
		QueryWriter qw = new QueryWriter();
		Object returnValue = null;
		String functionName;
		try {
			// The query is the module import with an optional " at " location, a semicolon, then
			// the xqj-proxy: prefixed call with its arguments separated by ", "; an IOException
			// while writing becomes XQJPX005.
			qw.write("import module namespace xqj-proxy = ");
			qw.write(Messages.quote(moduleNamespace));
			if (modulePath != null) {
				qw.write(" at ");
				qw.write(Messages.quote(modulePath));
			}
			qw.write(';');
			qw.write("xqj-proxy:");

			Annotation[][] anns = method.getParameterAnnotations();
			functionName = functionName(method);
			if (args == null) args = new Object[0]; // a method without parameters gets null
			qw.write(functionName);
			qw.write('(');
			for (int i=0; i<args.length; i++) {
				XQSequenceType st = null;
				// If a parameter has several XQCastAs annotations the last one wins; with none, st
				// stays null and no item type is passed to the serializer.
				for (int j=0; j<anns[i].length; j++) {
					Annotation ann = anns[i][j];
					if (AnnotationUtils.isCastAs(ann)) {
						st = ItemTypes.sequenceTypeOf(((XQCastAs)ann).value());
					}
				}
				writeValue(args[i], st, qw);
				if (i+1 != args.length) qw.write(", ");
			}
			qw.write(')');
		}
		catch (IOException ioe) {
			throw new DriverException("Issue occurred creating XQuery code from Proxy invocation. " + ioe.getMessage(), "XQJPX005", ioe);
		}

		XQResultSequence rs = exp.executeQuery(qw.toString());
		Class rt = method.getReturnType();
		
	    if (isXStreamAvailable()) XmlMarshaller.processAnnotations(rt);

		// For an array return type, the array is sized from the item count and then filled in
		// result order from the copy, which has read all of rs.
		if (rt.isArray()) {
			XQSequence copy = session.createSequence(rs);
			returnValue = Array.newInstance(rt.getComponentType(), copy.count());
			int i = 0;
			while (copy.next())
				Array.set(returnValue, i++, toReturnType(ItemValues.getValueAs(((ResultItemBase)copy.getItem()).getWrapper(), AnnotationUtils.xdmTypeFor(rt)), AnnotationUtils.xdmTypeFor(rt)));
			copy.close();
		}
		else if (!rt.equals(void.class)) {
			// A single-value return type needs exactly one item: none gives XQJPX001, more than
			// one XQJPX002, and an item that converts to null XQJPX004. A void method skips all
			// this, leaves the result unread and returns null.
			if (!rs.next()) 
				throw new DriverException( 
						"The Java method " + method.getName() + " defines a return type of '" + rt.getName()
						+ "', but the mapped XQuery function '" + functionName
						+ "' has returned an empty-sequence().", "XQJPX001");
	        ItemWrapper iw = ((ResultItemBase)rs.getItem()).getWrapper();
	        returnValue = toReturnType(ItemValues.getValueAs(iw, AnnotationUtils.xdmTypeFor(rt)), AnnotationUtils.xdmTypeFor(rt));
	        if (returnValue == null) {
	            throw new DriverException( 
	                "The XQuery function '" + functionName + 
		            "' returned an item with a XDM type of '" + iw.getTypeName() + "', however " +
		            "there is currently no XDM to Java serializer for that XDM type. Please raise a support ticket if this is an issue.", "XQJPX004");
		    }
			if (rs.next()) 
				throw new DriverException( 
						"The Java method " + method.getName() + " defines a return type of '" + rt.getName()
						+ "', but the mapped XQuery function '" + functionName
						+ "' has returned more than one sequence items.", "XQJPX002");
	        // isInstance on a primitive class such as int.class is false for every object, so
	        // primitives are checked against the type from AnnotationUtils.xdmTypeFor instead.
	        if (!(rt.isPrimitive() ? AnnotationUtils.xdmTypeFor(rt) : rt).isInstance(returnValue)) {
	        	throw new DriverException( 
	        		"The Java method " + method.getName() + " defines a return type of '" + rt.getName()	            		
	        		+ "', but the mapped XQuery function '" + functionName
	        		+ "' has returned a " + iw.getTypeName() + " which is incompatible with the Java type.", "XQJPX003");
		    }
		}
		return returnValue;
		}
		finally {
			// Closing the expression also closes its result.
			exp.close();
		}
	}

	private void writeValue(Object value, XQSequenceType st, Writer w) throws XQException {
		// value must not be null, since getClass is called on it. Arrays other than node arrays
		// are written as one XQuery sequence, every element cast to the same item type; anything
		// else, node arrays included, is written as a single item.
		if (value.getClass().isArray() && !AnnotationUtils.isNodeArray(value.getClass())) {
			int length = Array.getLength(value);
			ArrayList items = new ArrayList(length);
			for (int i = 0; i < length; i++)
				items.add(XdmSerializer.toItem(Array.get(value, i), st!=null?st.getItemType():null));
			ValueFactory.fromItems(new IteratorSequence(items.iterator())).writeSequence(w, ProcessingMethods.xqueryProperties);
		}
		else
		    XdmSerializer.toItem(value, st!=null?st.getItemType():null).writeItem(w, ProcessingMethods.xqueryProperties);
	}

	/**
	 * Numbers are narrowed or widened to a numeric return type (or its box) when the value fits:
	 * the server sends xs:int and the like as xs:integer. Other values are returned unchanged.
	 */
	private static Object toReturnType(Object value, Class<?> type) {
		// Example: a Long 42 with Integer as the target becomes Integer 42 through intValueExact,
		// while a Long 3000000000 or a Double 2.5 makes the exact conversion throw, so the catch
		// returns the value unchanged.
		if (!(value instanceof Number) || type == null || type.isInstance(value)) return value;
		try {
			java.math.BigDecimal d = new java.math.BigDecimal(value.toString());
			if (type == Integer.class) return d.intValueExact();
			if (type == Long.class) return d.longValueExact();
			if (type == Short.class) return d.shortValueExact();
			if (type == Byte.class) return d.byteValueExact();
		}
		catch (RuntimeException e) {
			return value;
		}
		// Floating targets skip the exact checks and take the nearest value, so BigInteger 5
		// becomes 5.0; NaN and infinities never get here, because BigDecimal rejects their text
		// and the catch returns them unchanged.
		if (type == Double.class) return ((Number) value).doubleValue();
		if (type == Float.class) return ((Number) value).floatValue();
		return value;
	}

	private static final String functionName(Method m) {
		// An XQFunctionName annotation is used verbatim; otherwise the Java method name goes
		// through the shared DashNameCoder.
		XQFunctionName newName = AnnotationUtils.getFunctionName(m);
		if (newName != null) return newName.value();
		return encodeName(m.getName());
	}

	/**
	 * Static entry points to the shared coder, usable without a handler instance.
	 */
	public static String encodeName(String javaName) {
		return nameMapper.encodeName(javaName);
	}
	public static String decodeName(String xdmName) {
		return nameMapper.decodeName(xdmName);
	}
}
