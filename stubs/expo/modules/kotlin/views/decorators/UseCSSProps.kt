// Stands in for Expo's UseCSSProps view decorator: marks the view as taking the CSS style props.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinitionBuilder

fun ViewDefinitionBuilder<*>.UseCSSProps() { usesCSSProps = true }
