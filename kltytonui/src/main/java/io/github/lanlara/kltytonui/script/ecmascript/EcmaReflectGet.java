/*
 * Replaces the scope's Reflect.get with a function that does its own lookup when the target is a
 * NativeObject, NativeArray or EcmaProxyObject and the receiver is a Scriptable. In that lookup it
 * walks the target's prototype chain and passes the receiver to each get. Every other call goes to
 * the Reflect.get that was there before. install does nothing if Reflect or its get is missing or
 * already wrapped.
 */
package io.github.lanlara.kltytonui.script.ecmascript;

import dev.latvian.mods.rhino.BaseFunction;
import dev.latvian.mods.rhino.Callable;
import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.NativeArray;
import dev.latvian.mods.rhino.NativeObject;
import dev.latvian.mods.rhino.NativeSymbol;
import dev.latvian.mods.rhino.ScriptRuntime;
import dev.latvian.mods.rhino.Scriptable;
import dev.latvian.mods.rhino.ScriptableObject;
import dev.latvian.mods.rhino.Symbol;
import dev.latvian.mods.rhino.SymbolScriptable;

public final class EcmaReflectGet extends BaseFunction {
    /**
     * The Reflect.get found at install time, which handles every call this function does not
     * handle itself.
     */
    private final Callable originalGet;

    private EcmaReflectGet(Context cx, Scriptable scope, Callable originalGet) {
        this.originalGet = originalGet;
        ScriptRuntime.setFunctionProtoAndParent(this, scope);
    }

    public static void install(Context cx, Scriptable scope) {
        Object reflectObject = ScriptableObject.getProperty(scope, "Reflect");
        if (!(reflectObject instanceof Scriptable reflect)) {
            return;
        }

        Object existingGet = ScriptableObject.getProperty(reflect, "get");
        // The EcmaReflectGet check keeps a second install from wrapping the wrapper.
        if (!(existingGet instanceof Callable callable) || existingGet instanceof EcmaReflectGet) {
            return;
        }

        ScriptableObject.putProperty(reflect, "get", new EcmaReflectGet(cx, scope, callable));
    }

    @Override
    public String getFunctionName() {
        return "get";
    }

    @Override
    public int getLength() {
        return 2;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        Object target = args.length == 0 ? Context.getUndefinedValue() : args[0];
        // With fewer than three arguments the receiver is the target itself, as in
        // Reflect.get(obj, "x").
        Object receiverValue = args.length < 3 ? target : args[2];
        // A primitive receiver, such as a number, is not a Scriptable, so that call goes to the
        // original function.
        if ((target instanceof NativeObject || target instanceof NativeArray || target instanceof EcmaProxyObject) && receiverValue instanceof Scriptable receiver) {
            Object key = args.length < 2 ? Context.getUndefinedValue() : args[1];
            return getProperty(cx, (Scriptable) target, key, receiver);
        }

        return originalGet.call(cx, scope, thisObj, args);
    }

    static Object getProperty(Context cx, Scriptable target, Object key, Scriptable receiver) {
        // A NativeSymbol counts as a symbol key only when isSymbol() is true; otherwise the key is
        // turned into a string.
        boolean symbolKey = key instanceof Symbol && (!(key instanceof NativeSymbol symbol) || symbol.isSymbol());
        String stringKey = symbolKey ? null : ScriptRuntime.toString(key);
        // A string like "3" gives index 3 and uses the indexed get, while "foo" uses the named
        // get.
        long index = symbolKey ? -1L : ScriptRuntime.indexFromString(stringKey);

        // Walk the prototype chain, looking the key up with the given receiver
        for (Scriptable current = target; current != null; current = current.getPrototype()) {
            Object value;
            if (symbolKey) {
                // A prototype that is not a SymbolScriptable counts as not found, so the search
                // goes on up the chain.
                value = current instanceof SymbolScriptable symbolScriptable
                    ? symbolScriptable.get((Symbol) key, receiver)
                    : Scriptable.NOT_FOUND;
            } else if (index >= 0L) {
                value = current.get((int) index, receiver);
            } else {
                value = current.get(stringKey, receiver);
            }

            if (value != Scriptable.NOT_FOUND) {
                return value;
            }
        }

        // Returned when no object in the chain has the key.
        return Context.getUndefinedValue();
    }
}
