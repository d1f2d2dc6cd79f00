package io.ralraro.linter
