/*
 * Looks up one named field on a class and reads or writes it regardless of its access modifier. If
 * no such field exists, field stays null; getFieldValue then returns null, because the resulting
 * exception is caught. The reflection helpers in this package read the static TYPE field through
 * it to map wrapper classes to primitive classes.
 */
package qin.reflex;

import android.util.Log;

import java.lang.reflect.Field;

public class ReflexField<T> {
	
	@SuppressWarnings("rawtypes")
	private Class clazz = null;
	private Field field = null;
	
	public ReflexField(@SuppressWarnings("rawtypes") Class clazz, String fieldName) {
		this.clazz = clazz;
		if(this.clazz == null) throw new IllegalArgumentException("clazz can't be null!!");
		try {
			// getDeclaredField sees fields of any visibility declared in this class; getField then
			// covers inherited public fields. If the field is absent, field stays null.
			field = this.clazz.getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
			try {
				field = this.clazz.getField(fieldName);
			} catch (NoSuchFieldException e2) {
				Log.e("Reflex", clazz.getName()+" have no field "+fieldName+"!");
				e2.printStackTrace();
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	public ReflexField(String clazzName, String fieldName) throws ClassNotFoundException {
		this(Class.forName(clazzName), fieldName);
	}
	
	public void setField(Object target, T value) {
		field.setAccessible(true);
		try {
			field.set(target, value);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public T getFieldValue(Object target) {
		T value = null;
		try {
			field.setAccessible(true);
			value = (T) field.get(target);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return value;
	}
}
