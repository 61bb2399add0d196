// The result (the last statement's value) is stored in the token as script/result.
token.getValue("job", "count") * 2
