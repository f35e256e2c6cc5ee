/*
 * Renders the email/password and Google sign-in form and sends each submission to AuthManager. All
 * UI state lives in remembered Compose state inside SignInScreen. Every auth call goes through the
 * local attempt helper, which launches a coroutine, sets busy while it runs and stores a readable
 * error message if the call fails. The busy flag disables the inputs, the Google button and the
 * mode toggle, and shows a spinner. The signingUp flag chooses between account creation and
 * sign-in and sets the related labels.
 */
package com.ixvilin.app.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvilin.app.designsystem.IxvilinMetrics
import com.ixvilin.app.designsystem.IxvilinRadius
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Email + Google sign-in.
 */
@Composable
fun SignInScreen(auth: AuthManager) {
    val c = IxvilinTheme.colors
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when SignInScreen leaves the composition,
    // so an auth call still running is not resumed after the screen is gone.
    val scope = rememberCoroutineScope()

    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // True only while an attempt coroutine is running; it disables every input and control and
    // shows the progress indicator.
    var busy by remember { mutableStateOf(false) }
    // When null, no error banner is shown. It is set from signInMessage when an attempt fails, and
    // cleared when a new attempt starts or the mode is toggled.
    var error by remember { mutableStateOf<String?>(null) }
    // Chooses whether submitting calls signUpEmail or signInEmail. It also switches the button
    // label and the toggle text.
    var signingUp by remember { mutableStateOf(false) }

    // Sets busy and clears error before running block. Any Exception thrown by block is caught and
    // turned into a message, so execution always reaches the line that sets busy back to false.
    // None of the callers shown use the returned Job.
    fun attempt(block: suspend () -> Unit): Job = scope.launch {
        busy = true; error = null
        try { block() } catch (e: Exception) { error = e.signInMessage() }
        busy = false
    }
    // This is a loose check, not full email validation. For example, "a@b" with password "x" gives
    // true, while "ab" or an empty password gives false. The untrimmed email is tested, and
    // trimming happens only when the form is submitted.
    val ready = email.contains('@') && password.isNotEmpty()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bgBase)
            .imePadding()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(60.dp))
        Text("IXVILIN", color = c.textPrimary,
            style = IxvilinType.displayTitle.copy(letterSpacing = 2.sp))
        Spacer(Modifier.height(4.dp))
        Text("Sign in to start claiming ground",
            color = c.textSecondary, style = IxvilinType.textSub)
        // This weighted spacer takes the leftover height, which pushes the form and the legal text
        // to the bottom, above the keyboard because of imePadding.
        Spacer(Modifier.weight(1f))

        // The banner is shown only while error is non-null, above the spinner and the form.
        error?.let {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 12.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(c.badgeDanger.background).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(Icons.Filled.Warning, null, tint = c.statusDanger)
                Text(it, color = c.statusDanger, style = IxvilinType.textFoot)
            }
        }
        if (busy) {
            CircularProgressIndicator(
                color = c.textPrimary, modifier = Modifier.padding(bottom = 12.dp)
            )
        }

        // The Google box ignores clicks while busy, so a second sign-in cannot start while one is
        // running.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // Google (branded button).
            Box(
                Modifier.fillMaxWidth().height(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White)
                    .clickable(enabled = !busy) { attempt { auth.signInGoogle(context) } },
                contentAlignment = Alignment.Center,
            ) {
                // White background and black text are fixed colours that do not follow the theme.
                Text("Sign in with Google", color = Color.Black,
                    style = IxvilinType.textSubEmphasis)
            }

            Row(
                Modifier.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                HorizontalDivider(Modifier.weight(1f), color = c.textTertiary.copy(alpha = 0.3f))
                Text("or", color = c.textTertiary, style = IxvilinType.textFoot)
                HorizontalDivider(Modifier.weight(1f), color = c.textTertiary.copy(alpha = 0.3f))
            }

            // Stores the raw input, including any spaces; the value is trimmed only when passed to
            // AuthManager.
            Field(
                value = email, onValueChange = { email = it },
                placeholder = "Email",
                options = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                enabled = !busy,
            )
            // The IME Go action runs the same submission as the primary button, guarded by the
            // same ready and !busy check.
            Field(
                value = password, onValueChange = { password = it },
                placeholder = "Password",
                options = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = {
                    if (ready && !busy) attempt {
                        if (signingUp) auth.signUpEmail(email.trim(), password)
                        else auth.signInEmail(email.trim(), password)
                        // This line is reached only if the auth call returns without throwing.
                        // After a failure the password is kept so the user can retry.
                        password = ""
                    }
                }),
                visualTransformation = PasswordVisualTransformation(),
                enabled = !busy,
            )

            PrimaryButton(
                label = if (signingUp) "Create account" else "Sign in",
                enabled = ready && !busy,
            ) {
                // Checks ready and !busy again inside the click handler, in addition to the
                // button's enabled flag, before launching the attempt.
                if (ready && !busy) attempt {
                    if (signingUp) auth.signUpEmail(email.trim(), password)
                    else auth.signInEmail(email.trim(), password)
                    password = ""
                }
            }

            Text(
                if (signingUp) "Already have an account? Sign in"
                else "New here? Create an account",
                color = c.textSecondary, style = IxvilinType.textFoot,
                modifier = Modifier.clickable(enabled = !busy) {
                    // Switching modes clears any shown error so a message from the other mode does
                    // not stay on screen; the email and password are kept.
                    signingUp = !signingUp; error = null },
            )
        }

        // Legal links.
        val linkStyle = TextLinkStyles(SpanStyle(color = c.textPrimary))
        // Builds one string in which "Terms" and "Privacy Policy" are URL link annotations styled
        // with linkStyle. The surrounding text uses the colour of the Text that displays it.
        val legal = buildAnnotatedString {
            append("By continuing you accept our ")
            withLink(LinkAnnotation.Url(
                "https://legal.example/nutzungsbedingungen.html",
                linkStyle,
            )) { append("Terms") }
            append(" and ")
            withLink(LinkAnnotation.Url(
                "https://legal.example/datenschutz.html",
                linkStyle,
            )) { append("Privacy Policy") }
            append(".")
        }
        Text(
            legal,
            color = c.textTertiary, style = IxvilinType.textFoot,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
        )
    }
}

/**
 * A single-line, full-width text field with a rounded surface background and a placeholder, used
 * for both the email and password inputs.
 */
@Composable
private fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    options: KeyboardOptions,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    enabled: Boolean,
) {
    val c = IxvilinTheme.colors
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = true,
        keyboardOptions = options,
        keyboardActions = keyboardActions,
        visualTransformation = visualTransformation,
        textStyle = IxvilinType.textSub.copy(color = c.textPrimary),
        cursorBrush = SolidColor(c.textPrimary),
        modifier = Modifier
            .fillMaxWidth()
            .height(IxvilinMetrics.minTouchTarget)
            .clip(RoundedCornerShape(IxvilinRadius.card))
            .background(c.bgSurface),
        decorationBox = { inner ->
            Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp), contentAlignment = Alignment.CenterStart) {
                // The placeholder shows only while the raw value is empty. The visual
                // transformation does not affect this check.
                if (value.isEmpty()) {
                    Text(placeholder, color = c.textTertiary, style = IxvilinType.textSub)
                }
                // The inner text field is drawn after the placeholder, so the cursor and the typed
                // text appear on top of it; BasicTextField needs inner() to be called for the
                // editable text to appear.
                inner()
            }
        },
    )
}
