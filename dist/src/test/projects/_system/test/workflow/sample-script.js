// The result (the last statement's value) is stored in the token as script/result.
"script saw " + token.getValue("message-1", "value-1")
