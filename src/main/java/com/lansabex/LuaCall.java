/*
 * Dispatches calls from Lua to registered Java objects, looked up by class simple name and method
 * name. add indexes an object's public methods once. call finds the method, turns the JSON array
 * into the argument list, appends the Lua handle rhand last, and invokes the method reflectively
 * on the UI thread. Both maps are static and shared, so objects must be added before Lua calls
 * them.
 */
package com.lansabex;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;

public class LuaCall {
    private static final String LOG = "com.lansabex.Call";
    private static HashMap<String, HashMap<String, Method>> classMap = new HashMap<String, HashMap<String, Method>>();
    private static HashMap<String, Object> objMap = new HashMap<String, Object>();

    public static void add(final Object obj) {
        String name = obj.getClass().getSimpleName();

        if (classMap.containsKey(name)) {
            Log.e(LOG, name + "in classMap!!");
            return;
        }

        Method[] ms = obj.getClass().getMethods();
        HashMap<String, Method> mymap = new HashMap<String, Method>();
        for (Method m : ms) {
            // put overwrites earlier entries, so overloaded methods collapse to whichever
            // getMethods lists last, and inherited public methods are included too.
            mymap.put(m.getName(), m);
        }

        classMap.put(name, mymap);
        objMap.put(name, obj);
    }

    public static void call(final String className, final String methodName, final String json, final int rhand) {
        if (!classMap.containsKey(className)) {
            Log.e(LOG, className + " is not find!");
            return;
        }

        final HashMap<String, Method> mymap = classMap.get(className);

        Cocos2dxActivity context = (Cocos2dxActivity) Cocos2dxActivity.getContext();

        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Method m = mymap.get(methodName);
                try {
                    ArrayList<Object> obj = new ArrayList<Object>();
                    JSONArray arr = new JSONArray(json);
                    for (int i = 0; i < arr.length(); i++) {
                        obj.add(arr.get(i));
                    }
                    // The target must take the JSON elements in order plus a trailing int. For
                    // example, json ["a",3] with rhand 7 invokes m("a", 3, 7). An unknown method
                    // name or a mismatch in count or type throws, and the exception is only
                    // printed.
                    obj.add(rhand);
                    m.invoke(objMap.get(className), obj.toArray());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the method table for that class name, not the registered object.
     */
    public static Object get(String key) {
        if (classMap.containsKey(key)) {
            return classMap.get(key);
        } else {
            return null;
        }
    }
}
