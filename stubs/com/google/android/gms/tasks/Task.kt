// Stand-in do Firebase (tarefas do Google Play services), que nenhum registro serve
// aqui: só os membros que o app chama. Uma tarefa já concluída com sucesso, que
// entrega o resultado ao ouvinte na hora; a falha nunca chega.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(resultado: T)
}

fun interface OnFailureListener {
    fun onFailure(erro: Exception)
}

class Task<T>(private val resultado: T) {

    fun addOnSuccessListener(ouvinte: OnSuccessListener<T>): Task<T> {
        // Runs now; the real Task calls back later.
        ouvinte.onSuccess(resultado)
        return this
    }

    fun addOnFailureListener(ouvinte: OnFailureListener): Task<T> = this
}
