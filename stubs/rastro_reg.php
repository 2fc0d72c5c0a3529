<?php
// Stand-in for the tracking server's endpoint: php -S 127.0.0.1:PORT -t stubs
// Body: URL-safe Base64 of username|md5(password)|porta, a blank line, then one CSV record a line.
// Checks the account against accounts.csv (username,password,porta), appends the records to
// data-PORTA.csv and answers OK, with :COMMAND when cmd-PORTA.txt waits (it is then removed).
$dir = __DIR__;
$parts = explode("\n\n", file_get_contents('php://input'), 2);
$account = explode('|', (string) base64_decode(strtr(str_replace("\n", '', $parts[0]), '-_', '+/')));
$porta = null;
foreach (file("$dir/accounts.csv", FILE_IGNORE_NEW_LINES | FILE_SKIP_EMPTY_LINES) as $line) {
    $a = explode(',', $line);
    if ($_SERVER['REQUEST_METHOD'] === 'POST' && count($account) === 3 && $account[0] === $a[0]
            && $account[1] === md5($a[1]) && $account[2] === $a[2] && ctype_digit($a[2])) {
        $porta = $a[2];
    }
}
if ($porta === null) {
    echo 'ERRO: conta recusada';
    exit;
}
$records = array_filter(array_map('trim', explode("\n", isset($parts[1]) ? $parts[1] : '')), 'strlen');
if ($records) {
    file_put_contents("$dir/data-$porta.csv", implode("\n", $records) . "\n", FILE_APPEND | LOCK_EX);
}
$answer = 'OK';
if (is_file("$dir/cmd-$porta.txt")) {
    $answer .= ':' . trim(file_get_contents("$dir/cmd-$porta.txt"));
    unlink("$dir/cmd-$porta.txt");
}
echo $answer;
