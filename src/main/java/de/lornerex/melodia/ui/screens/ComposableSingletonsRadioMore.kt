/*
 * Holds sixteen composable lambdas as fields, each forwarding to one radioMore function, passing
 * along its scope receiver when it has one. The fields are initialized once with the object, so
 * every caller reads the same lambda instance.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Capture-free composable lambdas of the radio screen, created once and shared
internal object `ComposableSingletons$RadioMoreKt` {
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = { radioMore1(this) }

    /**
     * Field and function numbers diverge from here: lambda_2 calls radioMore9 and lambda_10 calls
     * radioMore2, so trace by the called function, not the field index.
     */
    internal val lambda_2: @Composable LazyItemScope.() -> Unit = { radioMore9(this) }

    internal val lambda_3: @Composable LazyItemScope.() -> Unit = { radioMore10(this) }

    internal val lambda_4: @Composable LazyItemScope.() -> Unit = { radioMore11(this) }

    /**
     * This ColumnScope lambda can only be invoked where a ColumnScope receiver exists.
     */
    internal val lambda_5: @Composable ColumnScope.() -> Unit = { radioMore12(this) }

    internal val lambda_6: @Composable RowScope.() -> Unit = { radioMore13(this) }

    internal val lambda_7: @Composable RowScope.() -> Unit = { radioMore14(this) }

    /**
     * Lambdas without a receiver fit any plain composable slot of type () -> Unit.
     */
    internal val lambda_8: @Composable () -> Unit = { radioMore15() }

    internal val lambda_9: @Composable RowScope.() -> Unit = { radioMore16(this) }

    internal val lambda_10: @Composable RowScope.() -> Unit = { radioMore2(this) }

    internal val lambda_11: @Composable () -> Unit = { radioMore3() }

    internal val lambda_12: @Composable () -> Unit = { radioMore4() }

    internal val lambda_13: @Composable RowScope.() -> Unit = { radioMore5(this) }

    internal val lambda_14: @Composable RowScope.() -> Unit = { radioMore6(this) }

    internal val lambda_15: @Composable () -> Unit = { radioMore7() }

    internal val lambda_16: @Composable () -> Unit = { radioMore8() }
}
