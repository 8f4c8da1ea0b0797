/*
 * A SwitchCompat subclass that, after each measure, finds the mSwitchWidth field by reflection,
 * starting from its superclass, and reads it. Reflection failures are swallowed, except
 * interruption and cancellation, which are rethrown.
 */
package su.quaretec.proxyutility.ui.widget

import androidx.appcompat.widget.SwitchCompat
import java.lang.reflect.Field
import java.util.concurrent.CancellationException

class StyleableSwitch protected constructor() : SwitchCompat(null, null) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        runCatching {
            // Reads the private mSwitchWidth field declared in a superclass via reflection
            val superClass = StyleableSwitch::class.java.superclass!!
            val declaredField = findSwitchWidthField(superClass)
            // setAccessible allows get to read a private field.
            declaredField.isAccessible = true
            val switchWidth = declaredField.get(this) as Int
        }.onFailure { th ->
            if (th is InterruptedException || th is CancellationException) {
                throw th
            }
        }
    }
    
    companion object {
        const val INITIAL_WIDTH = 0
        
        /**
         * Walks up the class hierarchy until a class declares mSwitchWidth; when none does, it
         * rethrows the NoSuchFieldException from the topmost class.
         */
        fun findSwitchWidthField(c: Class<*>): Field {
            return try {
                c.getDeclaredField("mSwitchWidth")
            } catch (e: NoSuchFieldException) {
                val superclass = c.superclass
                if (superclass == null) {
                    throw e
                }
                findSwitchWidthField(superclass)
            }
        }
    }
}
