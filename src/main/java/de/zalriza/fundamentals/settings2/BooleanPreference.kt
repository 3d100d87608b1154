package de.zalriza.fundamentals.settings2

import android.databinding.BaseObservable
import de.zalriza.fundamentals.BindingIds
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Keeps one boolean flag of a settings store. A change is announced under the binding id that
 * carries the property's name.
 */
class BooleanPreference : ReadWriteProperty<BaseObservable, Boolean> {

    private var value = false

    override fun getValue(thisRef: BaseObservable, property: KProperty<*>): Boolean = value

    override fun setValue(thisRef: BaseObservable, property: KProperty<*>, value: Boolean) {
        this.value = value
        // The binding id is found by reflection. BindingIds must have a public static int field
        // named exactly like the delegated property, or getField throws NoSuchFieldException.
        thisRef.notifyPropertyChanged(BindingIds::class.java.getField(property.name).getInt(null))
    }
}
