// Stand-in for Firebase Authentication's AuthResult: no real accounts, see stubs/ in README.
package com.google.firebase.auth;

public class AuthResult {
}
