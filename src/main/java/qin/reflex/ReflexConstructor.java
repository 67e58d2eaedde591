/*
 * Builds objects through a reflected constructor chosen by parameter types. The types are either
 * given with paramClasses or inferred in params from the arguments. params first tries primitive
 * types and then the arguments' own classes, and newInstance looks up a constructor if none is
 * cached and calls it with the stored arguments. paramClasses must come before params to take
 * effect, because params infers types only while none are set.
 */
package qin.reflex;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;

public class ReflexConstructor {
	
	private Constructor<?> constructor = null;
	private Object[]      params = null;
	private Class<?>[] paramTypes = null;
	@SuppressWarnings("rawtypes")
	private Class clazz = null;
	
	public ReflexConstructor(@SuppressWarnings("rawtypes") Class clazz) {
		this.clazz = clazz;
	}
	
	@SuppressWarnings("rawtypes")
	public ReflexConstructor(String clazzName) throws ClassNotFoundException {
		this(Class.forName(clazzName));
	}
	
	public ReflexConstructor paramClasses(@SuppressWarnings("rawtypes") Class ...paramClasses) {
		if(paramClasses != null && paramClasses.length > 0) {
			paramTypes = paramClasses;
			Log.e("Reflex", "000 ========================>> paramTypes : " +  Arrays.toString(paramTypes) + " constructor : " + constructor );
		}
		return this;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ReflexConstructor params(Object ...params) {
		if(params != null && params.length > 0) {
			constructor = null;
			int len = params.length;
			this.params = params;
			Log.e("Reflex", "001 ========================>> params : " +  Arrays.toString(paramTypes) + " constructor : " + constructor );
			
			if(paramTypes == null) {
				ArrayList<Class> clazzs = new ArrayList<Class>();
				ArrayList<Class> types = new ArrayList<Class>();
				for (int i=0; i<len; i++) {
					// For wrapper classes, the static TYPE field yields the primitive class, such
					// as int for Integer. For other classes the lookup returns null, so the
					// argument's own class is used.
					Class type = (Class)new ReflexField(params[i].getClass(), "TYPE").getFieldValue(null);
					type = type!=null?type:params[i].getClass();
					types.add(type);
					clazzs.add(params[i].getClass());
				}
				if(types.size()>0) {
					paramTypes = new Class[types.size()];
					types.toArray(paramTypes);
					findConstructor();
				}
				
				if(constructor == null) {
					paramTypes = new Class[clazzs.size()];
					clazzs.toArray(paramTypes);
					findConstructor();
				}
			}
		}
		
		return this;
	}
	
	private void findConstructor() {
		Log.e("Reflex", "002 ========================>> findConstructor : " +  Arrays.toString(paramTypes) + " constructor : " + constructor );
		try {
			Log.e("Reflex", "004 ========================>> findConstructor " );
			Constructor<?>[] constructors = clazz.getDeclaredConstructors();
			Log.e("Reflex", "005 ========================>> findConstructor constructors: " + Arrays.toString(constructors));
			for(Constructor constructor : constructors) {
				Log.e("Reflex", constructor.toString());
			}
			// getDeclaredConstructor also finds non-public constructors, and an empty or null type
			// list selects the no-argument one. If the lookup fails, the exception is printed and
			// constructor keeps its previous value.
			constructor = paramTypes!=null && paramTypes.length>0 ? clazz.getDeclaredConstructor(paramTypes) : clazz.getDeclaredConstructor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings({ "unchecked", "unused" })
	public <T> T newInstance() {
		Log.e("Reflex", "newInstance(): constructor = " + constructor);
		if(constructor == null) findConstructor();
		if(constructor == null) throw new IllegalArgumentException(clazz + " has no find Constructor(" + Arrays.toString(paramTypes) + ")!!");
		
		constructor.setAccessible(true);
		Log.e("Reflex", "newInstance(): " + constructor.getName()+ 
				"  \nparam  " + Arrays.toString(params) + 
				"  \nparam Class: " + Arrays.toString(paramTypes));
		
		T value = null;
		try {
			if(params==null) value = (T)constructor.newInstance();
			else value = (T)constructor.newInstance(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
}
