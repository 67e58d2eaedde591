/*
 * Finds a method by name on a class and invokes it reflectively. clazz must be set with target or
 * setupClass before params or call, since findMethod throws when it is null. As with constructors,
 * params infers primitive types and then the arguments' own classes unless paramClasses was called
 * first. The method found is cached until the next params call.
 */
package qin.reflex;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import util.Utils;

public class ReflexMethod {
	
	private Method method = null;
	private Object[] params = null;
	private Class<?>[] paramTypes = null;
	@SuppressWarnings("rawtypes")
	private Class clazz = null;
	private String methodName = null;
	private Object target = null;
	
	public ReflexMethod(String methodName) {
		this.methodName = methodName;
		if(Utils.isEmptyStr(this.methodName)) throw new IllegalArgumentException("Method name can't be empty!!");
	}
	
	@SuppressWarnings("rawtypes")
	public ReflexMethod setupClass(Class clazz) {
		this.clazz = clazz;
		return this;
	}
	
	/**
	 * A null target is ignored. For a static method, use setupClass and leave target null, so
	 * invoke receives null.
	 */
	public ReflexMethod target(Object target) {
		if(target != null) {
			setupClass(target.getClass());
			this.target = target;
		}
		return this;
	}
	
	public ReflexMethod paramClasses(@SuppressWarnings("rawtypes") Class ...paramClasses) {
		if(paramClasses != null && paramClasses.length > 0) {
			paramTypes = paramClasses;
		}
		return this;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ReflexMethod params(Object ...params) {
		if(params != null && params.length > 0) {
			method = null;
			int len = params.length;
			this.params = params;
			
			if(paramTypes == null) {
				ArrayList<Class> clazzs = new ArrayList<Class>();
				ArrayList<Class> types = new ArrayList<Class>();
				for (int i=0; i<len; i++) {
					// Every argument must be non-null. For example, params(3) tries the method
					// with an int parameter first and then with an Integer parameter.
					Class type = (Class)new ReflexField(params[i].getClass(), "TYPE").getFieldValue(null);
					type = type!=null?type:params[i].getClass();
					types.add(type);
					clazzs.add(params[i].getClass());
				}
				if(types.size()>0) {
					paramTypes = new Class[types.size()];
					types.toArray(paramTypes);
					findMethod();
				}
				
				if(method == null) {
					paramTypes = new Class[clazzs.size()];
					clazzs.toArray(paramTypes);
					findMethod();
				}
			}
		}
		
		return this;
	}
	
	private void findMethod() {
		if(clazz == null) throw new IllegalArgumentException("findMethod 'clazz' can't be NULL!!");
		try {
			Method[] methods = clazz.getDeclaredMethods();
			for(Method m : methods) {
				if(m.getName().equals(methodName)) {
					Log.e("Reflex", m.toString());
				}
			}
			// getDeclaredMethod matches only methods declared on clazz itself. When clazz comes
			// from target, that is the runtime class, so a method declared only in a superclass is
			// not found.
			method = paramTypes==null?clazz.getDeclaredMethod(methodName):clazz.getDeclaredMethod(methodName, paramTypes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public <Result> Result call() {
		if(method == null) findMethod();
		if(method == null) throw new IllegalArgumentException(clazz + " has no method "+methodName+"!!" );
		Log.e("Reflex", "call " + methodName + " target: " + target + "  \nparam  " + Arrays.toString(params) + "  \nparam Class: " + Arrays.toString(paramTypes));
		method.setAccessible(true);
		
		Result value = null;
		try {
			if(params == null) value = (Result)method.invoke(target);
			else value = (Result)method.invoke(target, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Returns def whenever call yields null: for a void method, a null return, or a failed
	 * invocation.
	 */
	public <Result> Result call(Result def) {
		Result t = call();
		return t != null ? t : def;
	}
	
}
