// A translate-command one step along x, put into the token for the command node.
token.addValue("translate-command", "amount", Java.to([1, 0, 0], "java.lang.Double[]"))
